/*
 * Shows and hides a loading overlay on whichever screen is registered in the two static fields.
 * The caller must set activity and activityName first, as Login does in onCreate. ShowLoading and
 * HideLoading then switch on the name to pick that screen's label and overlay ids. An unknown name
 * matches no case, so nothing happens, and a null name makes the string switch throw
 * NullPointerException.
 */
package br.com.fenvofen.fenvofen;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class LoadingController {

    /**
     * State shared by every caller: only "Login", "Advertiser" and "Client" select an overlay.
     */
    public static String activityName;
    public static Activity activity;

    /**
     * Writes the text into the screen's label before making its overlay visible.
     */
    public static void ShowLoading(String text){

        switch (activityName){

            case "Login":

                TextView tv_loginload = activity.findViewById(R.id.tv_loginload);

                tv_loginload.setText(text);
                activity.findViewById(R.id.login_loading).setVisibility(View.VISIBLE);
                break;

            case "Advertiser":

                TextView tv_advload = activity.findViewById(R.id.tv_advload);

                tv_advload.setText(text);
                activity.findViewById(R.id.adv_loading).setVisibility(View.VISIBLE);
                break;

            case "Client":

                TextView tv_clientload = activity.findViewById(R.id.tv_clientload);

                tv_clientload.setText(text);
                activity.findViewById(R.id.client_loading).setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * GONE also removes the overlay from layout, not just from view.
     */
    public static void HideLoading(){

        switch (activityName){

            case "Login":

                activity.findViewById(R.id.login_loading).setVisibility(View.GONE);
                break;

            case "Advertiser":

                activity.findViewById(R.id.adv_loading).setVisibility(View.GONE);
                break;

            case "Client":

                activity.findViewById(R.id.client_loading).setVisibility(View.GONE);
                break;

        }

    }

}
