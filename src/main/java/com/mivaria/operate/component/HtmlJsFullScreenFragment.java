/*
 * Hides the virtual navigation, inflates the SDK's general HTML layout, and loads the URL from the
 * fragment's arguments into its web view.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A web page over the whole screen, with the system bars hidden.
 */
public class HtmlJsFullScreenFragment extends HtmlFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the window through getActivity, so this only works while the fragment is attached.
        ActivityExt.hideVirtualNavigation(getActivity().getWindow());
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // container.
        View view = inflater.inflate(Res.layout("thee_ope_component_general_html_fragment"), container, false);
        ((AlWebView) view.findViewById(Res.id("thee_webview_parent"))).loadUrl(getArguments().getString(EXTRA_URL));
        return view;
    }
}
