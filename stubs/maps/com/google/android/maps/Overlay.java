// Stand-in for the Google Maps v1 add-on API, which no registry serves: something laid over a MapView.
package com.google.android.maps;

public abstract class Overlay {
}
