/*
 * Shows a title-less dialog whose single button opens the system chooser to share a text message
 * from string resources, then dismisses itself.
 */
package com.velvovik.hkbus;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.UserPreferences;

public class DialogShareApp extends DialogFragment {

    Resources res;
    UserPreferences pref;
    TextView share_app_intro;
    TextView button_choose_app;
    TextView share_text;

    public static DialogShareApp newInstance() {
        return new DialogShareApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share_app, container);
        // requestFeature must happen before the dialog's content view is set, which DialogFragment
        // does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.pref = new UserPreferences(getActivity());
        this.res = getActivity().getResources();

        button_choose_app = (TextView) view.findViewById(R.id.button_choose_app);
        button_choose_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send_intent = new Intent();
                // An ACTION_SEND intent typed text/plain lets any app that accepts plain text
                // receive the message; the chooser asks the user to pick one each time.
                send_intent.setAction(Intent.ACTION_SEND);
                String msg = res.getString(R.string.share_text);
                send_intent.putExtra(Intent.EXTRA_TEXT, msg);
                send_intent.setType("text/plain");
                startActivity(Intent.createChooser(send_intent, getResources().getText(R.string.share_dialog_title)));
                // Dismissed right after the chooser starts, so returning from the share leaves no
                // dialog open.
                getDialog().dismiss();
            }

        });

        return view;
    }

}
