package com.obrefen.vaap.model.gift;

import java.util.ArrayList;

/**
 * Has no getters or setters; fields are set only by the constructor.
 */
public class SendGiftVoucherModel {
    /**
     * member to hold voucher receiver full name
     */
    private String FullName;

    /**
     * member to hold voucher receiver member number
     */
    private String MemberNumber;

    /**
     * member to hold text message send to voucher receiver
     */
    private String Message;

    /**
     * member to hold template id
     */
    private int TemplateId;

    /**
     * member to hold transfer target
     */
    private String TransferTo;

    /**
     * member to hold all vouchers to transfer
     */
    private ArrayList<TransferVoucherModel> Vouchers;

    private String ProfileUrl;

    /**
     * public constructor
     *
     * @param fullName     full name
     * @param memberNumber member number
     * @param message      message to receiver
     * @param templateId   template id
     * @param transferTo   transfer target
     * @param vouchers     vouchers request
     * @param url          profile url
     */
    public SendGiftVoucherModel(String fullName, String memberNumber, String message, int templateId, String transferTo, ArrayList<TransferVoucherModel> vouchers, String url) {
        // Values are stored as given, with no null or empty checks.
        FullName = fullName;
        MemberNumber = memberNumber;
        Message = message;
        TemplateId = templateId;
        TransferTo = transferTo;
        // Keeps the caller's list by reference, so later edits to it change this request.
        Vouchers = vouchers;

        ProfileUrl = url;
    }
}
