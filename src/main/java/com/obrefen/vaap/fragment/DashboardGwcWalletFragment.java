/*
 * Shows the signed-in member's wallet dashboard: grouped vouchers, nearby and car park vouchers,
 * external vouchers, the gift card total, and a points or LDC value. The login status is read from
 * an encrypted credential cache when the view is built, and the three loaders run only when that
 * status exists. They run again on resume, on swipe refresh and on a permission result with code
 * 254. loadWallet fetches the wallet using the last known location, attaches each unique voucher
 * to every group that lists its id, then redraws through updateWalletUi. loadLdc runs first and
 * decides whether the points response may also write into the shared value text.
 */
package com.obrefen.vaap.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obrefen.vaap.AppConstants;
import com.obrefen.vaap.MainApplication;
import com.obrefen.vaap.adapter.WalletGroupVoucherAdapter;
import com.obrefen.vaap.adapter.WalletGroupVoucherAdapter2;
import com.obrefen.vaap.adapter.WalletUniqueVoucherAdapter;
import com.obrefen.vaap.activity.GwcGiftActivity;
import com.obrefen.vaap.activity.GwcPointActivity;
import com.obrefen.vaap.util2.VolleyErrorHandler;
import com.obrefen.vaap.util2.EncryptedCache;
import com.obrefen.vaap.listener.LocationCallback;
import com.obrefen.vaap.listener.ResponseListener;
import com.obrefen.vaap.manager.ApiUrls;
import com.obrefen.vaap.manager.CacheManager;
import com.obrefen.vaap.manager.FlurryLogManager;
import com.obrefen.vaap.manager.LocationManager2;
import com.obrefen.vaap.manager.VolleyRequestFactory;
import com.obrefen.vaap.model.LoginStatusModel;
import com.obrefen.vaap.model.gift.GiftModel;
import com.obrefen.vaap.model.points.PointModel;
import com.obrefen.vaap.model.wallet.WalletGroupVoucherModel;
import com.obrefen.vaap.model.wallet.WalletModel;
import com.obrefen.vaap.model.wallet.WalletUniqueVoucherModel;

import java.util.ArrayList;
import java.util.HashMap;

import sg.com.wind.vaap_gwc.R;

public class DashboardGwcWalletFragment extends BaseFragment {

  /**
   * tvVoucherNumber is the all-vouchers summary line; tvCarparkVoucherNumber shows the count held
   * in carParkVoucherCount.
   */
  private TextView tvVoucherNumber, tvCarparkVoucherNumber;
  private RecyclerView walletVoucherRecyclerView, nearbyRecyclerView, carParkRecyclerView;
  private WalletGroupVoucherAdapter walletVoucherAdapter;
  private WalletGroupVoucherAdapter2 carParkAdapter;

  private LoginStatusModel loginStatus;
  private WalletModel walletModel;
  private WalletUniqueVoucherAdapter nearbyAdapter;
  /**
   * The same list instance is cleared and refilled on every wallet response and handed to
   * nearbyAdapter, so it only ever holds unique vouchers whose id appears in the server's nearby
   * id list.
   */
  private ArrayList<WalletUniqueVoucherModel> uniqueVouchers;// nearby vouchers from api

  private CoordinatorLayout coordinatorLayout;
  private SwipeRefreshLayout swipeRefreshLayout;
  private View  wrapAllVoucher, cardExternalVoucher, wrapExternalVoucher, emptyView, wrapCarpark, wrapNearby, wrapJunctionGiftCard, wrapJunctionPoint,  wrapGiftCard;
  /**
   * tvValue is written by both loadLdc and loadPoints, so whichever response arrives last decides
   * what it shows.
   */
  private TextView tvPoint, tvValue;
  private TextView tvGiftValue;

  /**
   * This is reset to zero on each wallet response and counts one per car park group that lists a
   * unique voucher's id. A voucher listed in two groups is counted twice.
   */
  private int carParkVoucherCount = 0;// number of car park vouchers;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The grant results are not inspected, so all three loaders rerun for this request code
    // whatever the user chose.
    if(requestCode == 254) {
      loadWallet();
      loadLdc();
      loadGifts();
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_dashboard_wallet_gwc, container, false);
    uniqueVouchers = new ArrayList<>();
    initViews(view);
    // The content stays hidden until loadWallet's success or error handler makes it visible, so
    // the screen is not shown half filled.
    coordinatorLayout.setVisibility(View.INVISIBLE);
    // The login status is stored as encrypted JSON under this key and is decrypted before Gson
    // parses it. A null result leaves loginStatus null, which skips every loader here and in
    // onResume.
    String loginCache = CacheManager.getInstance().getCredentialCache().get("cache_login_status");
    Gson gson = new Gson();
    loginStatus = gson.fromJson(EncryptedCache.getInstance().decrypt(loginCache), LoginStatusModel.class);
    if (loginStatus != null) {
      loadWallet();// load all vouchers
      loadGifts();
      loadLdc();

    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // On first display onResume follows onCreateView, so each loader is called once from each
    // method.
    if (loginStatus != null) {
      loadWallet();// load all vouchers
      loadGifts();
      loadLdc();


    }
    FlurryLogManager.getInstance().logEvent(getContext(), FlurryLogManager.FLURRY_LOG_EVENT.PAGE_WALLET);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Location updates started by loadWallet's requestLocation are paused here and fully stopped
    // in onStop.
    LocationManager2.getInstance().pauseLocationUpdates();
  }

  @Override
  public void onStop() {
    super.onStop();
    LocationManager2.getInstance().stopLocationUpdates();
  }


  private void initViews(View view) {
      tvGiftValue = (TextView) view.findViewById(R.id.tv_gift_value);
      wrapGiftCard = view.findViewById(R.id.wrap_gift_card);
      tvPoint = (TextView) view.findViewById(R.id.tv_point);
      tvValue = (TextView) view.findViewById(R.id.tv_value);
      wrapJunctionGiftCard = view.findViewById(R.id.wrap_junction_gift_card);
      wrapJunctionPoint = view.findViewById(R.id.wrap_junction_point);
      wrapAllVoucher = view.findViewById(R.id.wrap_all_voucher);
      cardExternalVoucher = view.findViewById(R.id.card_external_voucher);
      wrapExternalVoucher = view.findViewById(R.id.wrap_external_voucher);
      emptyView = view.findViewById(R.id.empty_view);
      tvCarparkVoucherNumber = (TextView) view.findViewById(R.id.tv_carpark_voucher_number);
      wrapCarpark = view.findViewById(R.id.wrap_carpark);
      wrapNearby = view.findViewById(R.id.wrap_nearby);

      coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
      swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
      swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
      // A pull-to-refresh reruns the same three loads. The spinner is cleared by loadWallet's
      // network response or by its error handler.
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
              loadWallet();
              loadLdc();
              loadGifts();
          }
      });
      nearbyRecyclerView = (RecyclerView) view.findViewById(R.id.nearby_recycler_view);
      nearbyAdapter = new WalletUniqueVoucherAdapter(getContext());
      nearbyRecyclerView.setAdapter(nearbyAdapter);
      // The nearby vouchers scroll sideways in a single row.
      nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      // Returning false leaves the touch event unconsumed, so the RecyclerView still handles its
      // own scrolling.
      nearbyRecyclerView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              return false;

          }
      });

      carParkRecyclerView = (RecyclerView) view.findViewById(R.id.carpark_recycler_view);
      carParkAdapter = new WalletGroupVoucherAdapter2(getContext());
      carParkRecyclerView.setAdapter(carParkAdapter);
      carParkRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      carParkRecyclerView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              return false;

          }
      });
      walletVoucherRecyclerView = (RecyclerView) view.findViewById(R.id.wallet_voucher_recycler_view);
      walletVoucherAdapter = new WalletGroupVoucherAdapter(getContext());
      walletVoucherRecyclerView.setAdapter(walletVoucherAdapter);
      // With nested scrolling off, the vertical voucher list moves with the enclosing scroll
      // container instead of scrolling on its own.
      walletVoucherRecyclerView.setNestedScrollingEnabled(false);
      walletVoucherRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      tvVoucherNumber = (TextView) view.findViewById(R.id.tv_voucher_number);


      wrapJunctionGiftCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              Intent intent = new Intent();
              intent.setClass(getActivity(), GwcGiftActivity.class);
              startActivity(intent);
          }
      });

      wrapJunctionPoint.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              Intent intent = new Intent();
              intent.setClass(getActivity(), GwcPointActivity.class);
              startActivity(intent);
          }
      });


  }

  private void loadWallet() {
      // The callback only stores the fix in MainApplication.lastLocation. The URL below is built
      // immediately from whatever lastLocation already holds, so a location delivered by this call
      // is used by the next loadWallet.
      LocationManager2.getInstance().requestLocation(getActivity(), this, false, new LocationCallback() {
          @Override
          public void onLocationReceived(Location location) {
              MainApplication.lastLocation = location;
          }
      });
      String url = String.format("%s?lat=%s&lon=%s&member_number=%s",
              ApiUrls.getWalletUrl(), MainApplication.lastLocation.getLatitude(), MainApplication.lastLocation.getLongitude(), loginStatus.getMemberNumber());
      // The listener may fire for a cached copy and for a network reply. The isAdded check skips
      // all view work once the fragment is detached.
      addRequest(VolleyRequestFactory.getInstance().requestWithCacheAndParams(getContext(), "cache_wallet", true, true, Request.Method.GET, url, null, null, new ResponseListener() {
          @Override
          public void onResponse(String response, boolean isCached) {
              if (isAdded()) {
                  coordinatorLayout.setVisibility(View.VISIBLE);
                  Gson gson = new Gson();
                  walletModel = gson.fromJson(response, WalletModel.class);
                  if (walletModel != null) {
                      // Derived state is reset before the merge. Group totals need no reset
                      // because walletModel was just parsed fresh, so they start from the server's
                      // values.
                      uniqueVouchers.clear();
                      carParkVoucherCount = 0;
                      // For each unique voucher id, the loop adds its denomination to every
                      // all-vouchers group listing that id, adds it to the nearby list if its id
                      // is among the nearby ids, and attaches it to every car park group listing
                      // it.
                      for (int i = 0; i < walletModel.getData().getUniqueVouchers().size(); i++) {
                          int voucherId = walletModel.getData().getUniqueVouchers().get(i).getId();
                          for (int ii = 0; ii < walletModel.getData().getAllVouchers().size(); ii++) {
                              if (walletModel.getData().getAllVouchers().get(ii).getVouchers().contains(voucherId)) {
                                  float totalCashValue = walletModel.getData().getAllVouchers().get(ii).getTotalCashValue();
                                  // The sum is truncated to an int. For example, a group total of
                                  // 10.0 plus a denomination of 5.5 stores 15.
                                  int currentTotalCashValue = (int) (totalCashValue + walletModel.getData().getUniqueVouchers().get(i).getDenomination());
                                  walletModel.getData().getAllVouchers().get(ii).setTotalCashValue(currentTotalCashValue);
                                  walletModel.getData().getAllVouchers().get(ii).addVoucherUniqueList(walletModel.getData().getUniqueVouchers().get(i));
                              }
                          }
                          if (walletModel.getData().getNearbyVouchers().contains(voucherId)) {
                              uniqueVouchers.add(walletModel.getData().getUniqueVouchers().get(i));
                          }

                          for (int jj = 0; jj < walletModel.getData().getCarParkVoucherGrps().size(); jj++) {
                              if (walletModel.getData().getCarParkVoucherGrps().get(jj).getVouchers().contains(voucherId)) {
                                  carParkVoucherCount++;
                                  walletModel.getData().getCarParkVoucherGrps().get(jj).addVoucherUniqueList(walletModel.getData().getUniqueVouchers().get(i));
                              }
                          }

                      }
                      // Only a network reply ends the refresh spinner, so a cached reply drawn
                      // first leaves it spinning until fresh data or an error arrives.
                      if (!isCached) {
                          swipeRefreshLayout.setRefreshing(false);
                      }
                      updateWalletUi();
                  }
              }
          }
      }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
              volleyError.printStackTrace();
              if (isAdded()) {
                  coordinatorLayout.setVisibility(View.VISIBLE);
                  VolleyErrorHandler.showError(volleyError, coordinatorLayout, getString(R.string.err_error));
                  swipeRefreshLayout.setRefreshing(false);
              }
          }
      }));
  }

  /**
   * Any exception raised while reading the model or setting views is caught and printed, leaving
   * the remaining views as they were.
   */
  private void updateWalletUi() {
      try {
          if (walletModel != null && isAdded() && getActivity() != null) {
              tvVoucherNumber.setText(String.format(getString(R.string.wallet_all_vouchers_count), String.valueOf(walletModel.getData().getMemberVoucherCount()), String.valueOf(walletModel.getData().getMemberVoucherValue())));
              walletVoucherAdapter.setGroups(walletModel.getData().getAllVouchers());
              nearbyAdapter.setItems(uniqueVouchers);
              carParkAdapter.setItems(walletModel.getData().getCarParkVoucherGrps());

              // set text for car park voucher count
              if (carParkVoucherCount <= 1) {
                  // A count of 0 or 1 uses wallet_voucher_no, and 2 or more uses
                  // wallet_voucher_no_more. For example, a count of 3 takes the second string.
                  tvCarparkVoucherNumber.setText(String.format(getString(R.string.wallet_voucher_no), String.valueOf(carParkVoucherCount)));
              } else {
                  tvCarparkVoucherNumber.setText(String.format(getString(R.string.wallet_voucher_no_more), String.valueOf(carParkVoucherCount)));
              }

              //show/hide location wallet
              if (walletModel.getData().getNearbyVouchers().isEmpty()) {
                  // Visibility follows the raw nearby id list from the server, not the
                  // uniqueVouchers list built from it.
                  wrapNearby.setVisibility(View.GONE);
              } else {
                  wrapNearby.setVisibility(View.VISIBLE);
              }

              //show/hide car park wallet
              if (walletModel.getData().getCarParkVouchers().isEmpty()) {
                  // The section's visibility is decided by getCarParkVouchers, while the adapter
                  // above receives getCarParkVoucherGrps.
                  wrapCarpark.setVisibility(View.GONE);
              } else {
                  wrapCarpark.setVisibility(View.VISIBLE);
              }

              //show/hide external voucher
              if (walletModel.getData().getExternalVouchers() == null || walletModel.getData().getExternalVouchers().isEmpty()) {
                  // A missing list and an empty list both hide the external voucher card.
                  wrapExternalVoucher.setVisibility(View.GONE);
              } else {
                  // The count text follows the same rule as the car park count: 0 or 1 uses
                  // wallet_voucher_no, otherwise wallet_voucher_no_more.
                  wrapExternalVoucher.setVisibility(View.VISIBLE);
                  ((TextView) wrapExternalVoucher.findViewById(R.id.tv_voucher_number)).setText(String.format(getString(walletModel.getData().getExternalVouchers().size() <= 1 ? R.string.wallet_voucher_no : R.string.wallet_voucher_no_more), String.valueOf(walletModel.getData().getExternalVouchers().size())));
                  ((TextView) wrapExternalVoucher.findViewById(R.id.tv_voucher_value)).setText(String.format(getString(R.string.wallet_value_sum), String.valueOf(0)));
                  ((TextView) wrapExternalVoucher.findViewById(R.id.card_view_top).findViewById(R.id.card_text_product)).setText(getString(R.string.external_vouchers));
              }

              //show / hide all voucher
              if (walletVoucherAdapter.getItemCount() <= 0) {
                  // This reads the adapter's count after setGroups, so it reflects the groups just
                  // delivered.
                  wrapAllVoucher.setVisibility(View.GONE);
              } else {
                  wrapAllVoucher.setVisibility(View.VISIBLE);
              }

              //empty view
              emptyView.setVisibility(View.GONE);
          }
      } catch (Exception ex){
          ex.printStackTrace();
      }

  }

    /**
     * Fetches the member's points, always writes the points total to tvPoint, and writes the
     * points value to tvValue only when hasPointValue is true. loadLdc passes false when it has
     * already put a positive LDC figure there.
     */
    private void loadPoints(final boolean hasPointValue) {
        if (loginStatus != null && isAdded() && getActivity() != null)
            try {
                String url = String.format("%s?%s=%s&%s=%s", ApiUrls.getPointsUrl(), "CustomerNumber", loginStatus.getCustomerNumber(), "MemberNumber", loginStatus.getMemberNumber());
                // The reply is parsed without a null check on the model. Failures in reading it
                // while setting the texts are caught inside the listener.
                addRequest(VolleyRequestFactory.getInstance().requestWithCacheObject(getContext(), "cache_gvaap_points", true, true, Request.Method.GET, url,
                        new ResponseListener() {
                            @Override
                            public void onResponse(String response, boolean isCached) {
                                PointModel model = new Gson().fromJson(response, PointModel.class);
                                try {
                                    tvPoint.setText(String.format(getString(R.string.junction_points_number), AppConstants.priceFormat.format(model.getData().getTotalPoints())));
                                    if(hasPointValue) {
                                        tvValue.setText(String.format(getString(R.string.junction_points_value), AppConstants.priceFormat.format(model.getData().getTotalValue())));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }, new Response.ErrorListener() {
                    // Errors are ignored, so the point texts keep whatever they showed before.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Fetches the LDC figure, authenticated by the profile token header, and shows it in tvValue
     * before chaining into loadPoints. For example, a response of "12" shows 12 and calls
     * loadPoints(false), so 12 stays. A response of "abc" parses to nothing, so 0 is shown and
     * loadPoints(true) later replaces it with the points value.
     */
    private void loadLdc() {
        if (loginStatus != null && isAdded() && getActivity() != null) {
            String url = "https://api.example/api/Ldc?CustomerNumber=" + loginStatus.getCustomerNumber();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("profile_token", loginStatus.getProfileToken());
            // This request uses the "LDC" cache key and passes false for both flags that the other
            // loaders set to true.
            addRequest(VolleyRequestFactory.getInstance().requestWithCacheAndParams(getContext(), "LDC", false, false, Request.Method.GET, url, headers, new HashMap<String, String>(), new ResponseListener() {
                @Override
                public void onResponse(String response, boolean isCached) {
                    int ldc = 0;

                    try {
                        // Any body that is not a plain integer leaves ldc at 0, which the next
                        // lines treat the same as a real zero.
                        ldc = Integer.parseInt(response);
                    } catch (Exception ex) {
                    }

                    tvValue.setText(String.format(getString(R.string.junction_ldc), "" + ldc));
                    // Zero or a negative LDC lets the points response take over tvValue; a
                    // positive LDC keeps it.
                    loadPoints(ldc <= 0);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(DashboardGwcWalletFragment.class.getSimpleName(), "onErrorResponse: " + volleyError.getMessage());
                    // When the LDC request fails, points are loaded with permission to fill
                    // tvValue, so the value line still gets a figure.
                    loadPoints(true);
                }
            }));
        }
    }

    /**
     * Fetches the gift card summary and shows the gift card section with its total value only when
     * the card count is above zero. A null data block or a count of zero hides it.
     */
    private void loadGifts() {
        if (loginStatus != null && isAdded() && getActivity() != null)
            try {
                String url = String.format("%s?%s=%s", ApiUrls.getGiftCardsUrl(), "CustomerNumber", loginStatus.getCustomerNumber());
                addRequest(VolleyRequestFactory.getInstance().requestWithCacheObject(getContext(), "cache_gvaap_gifts", true, true, Request.Method.GET, url, new ResponseListener() {
                    @Override
                    public void onResponse(String response, boolean isCached) {
                        GiftModel model = new Gson().fromJson(response, GiftModel.class);
                        try {
                            // The data null check comes first, so a reply without data hides the
                            // section instead of throwing.
                            if (model.getData() != null && model.getData().getGiftCardCount() > 0) {
                                wrapGiftCard.setVisibility(View.VISIBLE);
                                tvGiftValue.setText(String.format(getString(R.string.junction_points_value), AppConstants.priceFormat.format(model.getData().getTotalValue())));
                            } else {
                                wrapGiftCard.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
                    // Errors are ignored, so the gift card section keeps its previous visibility
                    // and text.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
