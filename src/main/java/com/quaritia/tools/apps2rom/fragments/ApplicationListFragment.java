/*
 * Plain ListFragment subclass that adds no behaviour of its own.
 */
package com.quaritia.tools.apps2rom.fragments;

import android.support.v4.app.ListFragment;

public class ApplicationListFragment extends ListFragment {

}
