// Stand-in for kbeanie image-chooser-library's ChosenImages (several pictures; only one is ever chosen here).
package com.kbeanie.imagechooser.api;

public class ChosenImages {
}
