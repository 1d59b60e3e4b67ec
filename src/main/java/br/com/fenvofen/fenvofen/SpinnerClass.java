/*
 * Links a state spinner to a city spinner so that picking a state refills the city list from a
 * bundled JSON asset. LocationSpinners fills the state spinner from a string-array resource and
 * shares one city adapter with the selection listener. On each state selection the listener clears
 * that adapter, adds a blank entry and calls mReadJsonData. That method reads the whole asset,
 * finds the "estados" entry whose "sigla" equals the selected text, and appends its "cidades".
 */
package br.com.fenvofen.fenvofen;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerClass {

    public static void LocationSpinners(final Activity activity, int state_id, int city_id, int statesArray) {
        // INIT CITIES SPINEr
        final Spinner citySpin = activity.findViewById(city_id);
        // Starts empty; only the state listener below fills it.
        final ArrayAdapter<CharSequence> citiesAdapter = new ArrayAdapter(activity, R.layout.spinner_item);
        citiesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        citySpin.setAdapter(citiesAdapter);

        // INIT STATES SPINEr
        final Spinner stateSpin = activity.findViewById(state_id);
        ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(activity, statesArray, R.layout.spinner_item);
        stateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        stateSpin.setAdapter(stateAdapter);

        stateSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            String selected_state;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The selected text must exactly match a "sigla" value in the JSON, so the state
                // array resource has to hold those same strings.
                selected_state = parentView.getSelectedItem().toString();

                citiesAdapter.clear();
                // Keeps a blank first entry so no city is preselected; if no state matches, it
                // stays the only item.
                citiesAdapter.add("");
                mReadJsonData(activity, "estados-cidades.json", selected_state, citiesAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                citiesAdapter.clear();
            }

        });
    }

    private static void mReadJsonData(Activity activity, String fileName, String state, ArrayAdapter<CharSequence> citiesAdapter) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName)));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
                // Line breaks become '\r', which the JSON parser skips as whitespace between
                // tokens.
                response.append('\r');
            }
            reader.close();

            JSONObject jObject = new JSONObject(response.toString());

            JSONArray jArray = jObject.getJSONArray("estados");

            for (int i = 0; i < jArray.length(); i++) {
                if (jArray.getJSONObject(i).getString("sigla").equals(state)) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    for (int o = 0; o < json_data.getJSONArray("cidades").length(); o++) {
                        citiesAdapter.add(json_data.getJSONArray("cidades").getString(o));
                    }
                    // Only the first matching state is used.
                    break;
                }
            }
        } catch (IOException e) {
            // Read and parse errors are only logged, leaving whatever cities were already added.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
