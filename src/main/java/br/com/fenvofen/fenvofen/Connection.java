/*
 * Sends a POST request to a server script and turns its text reply into app state and screen
 * changes. The constructor checks for an active network and shows or hides the loading overlay,
 * choosing by which script the URL names. It then starts requestConnection, whose doInBackground
 * posts paramstr to urlstr off the main thread and returns the reply as text. onPostExecute runs
 * back on the main thread and picks a branch by marker text found in the reply; JSON branches cut
 * the marker off and pass the rest to readJsonResult, which fills static fields of AdvertiserApp,
 * ClientApp and Chat or calls their static methods. The static hasConnection and userID are shared
 * by every instance.
 */
package br.com.fenvofen.fenvofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
    private String urlstr;
    private Context context;
    private String paramstr;
    private Activity activity;
    /**
     * Overwritten by every connectionStatus call, so it holds the result of the most recent check
     * made by any instance.
     */
    public static boolean hasConnection;
    /**
     * Set from the id of the first USER_INFORMATION entry by each of the three login branches of
     * readJsonResult, and kept across instances.
     */
    public static String userID;

    /**
     * Building a Connection starts the request at once; nothing else has to be called.
     * host_context serves toasts, system services and starting activities, and host_activity is
     * finished after a login or used to open a link.
     */
    public Connection(Context host_context, Activity host_activity, String url, String param) {
        context = host_context;
        urlstr = url;
        paramstr = param;
        activity = host_activity;

        // Spaces in the body become %20 before sending, e.g. city=Rio de Janeiro becomes
        // city=Rio%20de%20Janeiro. This replaces the raw value stored just above, and no other
        // character is changed.
        paramstr = param.replace(" ","%20");
        // With no active network no request is made and only a toast appears, so no overlay is
        // left on screen.
        if (connectionStatus()) {
            // Requests to chatlist.php and like.php run without touching the overlay. Every other
            // script picks its message by the first name it contains, tested in this order.
            if (!urlstr.contains("chatlist.php") && !urlstr.contains("like.php")) {
                if (urlstr.contains("login.php")) {
                    LoadingController.ShowLoading("carregando suas informações...");
                } else if (urlstr.contains("classified.php")) {
                    LoadingController.ShowLoading("carregando classificados...");
                } else if (urlstr.contains("clientfav.php")) {
                    LoadingController.ShowLoading("carregando seus favoritos...");
                } else if (urlstr.contains("advprofile.php")) {
                    LoadingController.ShowLoading("carregando informações...");
                } else if (urlstr.contains("client_ep.php")) {
                    LoadingController.ShowLoading("atualizando suas informações...");
                } else if (urlstr.contains("adv_ep.php")) {
                    LoadingController.ShowLoading("atualizando suas informações...");
                } else if (urlstr.contains("geolocation.php")) {
                    LoadingController.ShowLoading("carregando informações do usuário...");
                } else if (urlstr.contains("register.php")) {
                    LoadingController.ShowLoading("criando sua nova conta...");
                } else if (urlstr.contains("advstatus.php")) {
                    // advstatus.php hides any overlay instead of showing one, so the status change
                    // runs without blocking the screen.
                    Log.d("oc_log", "alterando status..");
                    LoadingController.HideLoading();
                } else {
                    // Any script not named above still blocks the screen, with an empty message.
                    LoadingController.ShowLoading("");
                }
            }
                // AsyncTask.execute has to be called from the main thread, and a task instance can
                // run only once, so each Connection sends exactly one request.
                new requestConnection().execute(url);
        } else {
            Toast.makeText(context, "Sem conexão com a internet!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * line is the JSON text left after the marker has been cut off, and user_type picks the array
     * to read and the screen that receives it. A JSONException, or a key that is missing,
     * propagates to onPostExecute, which hides the overlay in place of the final HideLoading.
     */
    private void readJsonResult(String line, String user_type) throws JSONException {
        JSONObject object = null;
        // The text after the marker is parsed only when it is non-empty.
        if(!line.isEmpty()) {
            object = new JSONObject(line);
        }

        // Pre-registered advertiser: only id, name, age, description and likes come from the
        // reply. The body fields below get fixed starting values until an oc_advep reply in
        // onPostExecute overwrites them with the new_ values.
        if(user_type.equals("preadv")) {
            assert object != null;
            JSONArray USER_INFORMATION = object.getJSONArray("USER_INFORMATION");

            // Only the first entry of USER_INFORMATION is read; any further entries are ignored.
            userID = USER_INFORMATION.getJSONObject(0).getString("id");

            AdvertiserApp.name = USER_INFORMATION.getJSONObject(0).getString("name");
            AdvertiserApp.age = USER_INFORMATION.getJSONObject(0).getInt("age");
            AdvertiserApp.description = USER_INFORMATION.getJSONObject(0).getString("description");
            AdvertiserApp.likes = USER_INFORMATION.getJSONObject(0).getInt("likes");

            // Fixed starting values for fields this reply does not carry, e.g. weight 40.0, height
            // 1, bust 60, waist 50, hip 65 and feets 30.
            AdvertiserApp.app_id = 0;
            AdvertiserApp.weight = 40.0;
            AdvertiserApp.height = 1;
            AdvertiserApp.hair = " ";
            AdvertiserApp.eyes = " ";
            AdvertiserApp.bust = 60;
            AdvertiserApp.waist = 50;
            AdvertiserApp.hip = 65;
            AdvertiserApp.feets = 30;

            // Five slots for keys photo1 to photo5. A key with an empty string leaves its slot
            // null, and a missing key throws JSONException. Each other value is Base64 text turned
            // into bytes and then into a Bitmap, and BitmapFactory returns null for bytes it
            // cannot decode.
            AdvertiserApp.photos = new Bitmap[5];
            for(int i=0;i<5;i++) {
                if(!USER_INFORMATION.getJSONObject(0).getString("photo"+(i+1)).isEmpty()){
                    byte[] photo_decode = Base64.decode(USER_INFORMATION.getJSONObject(0).getString("photo"+(i+1)), Base64.DEFAULT);
                    AdvertiserApp.photos[i] = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
                }
            }
            // The oc_advep branch of onPostExecute sets this back to false.
            AdvertiserApp.isPreRegister = true;

            // The next screen is started before the current activity finishes, so the login screen
            // is removed from the back stack instead of staying under it.
            context.startActivity( new Intent(context, AdvertiserApp.class) );
            activity.finish();
        }
        else if(user_type.equals("adv")) {
            // Full advertiser: every body field comes from the reply. app_id, age, likes and feets
            // are read as int and the measures as double, so a non-numeric value throws
            // JSONException.
            assert object != null;
            JSONArray USER_INFORMATION = object.getJSONArray("USER_INFORMATION");

            userID = USER_INFORMATION.getJSONObject(0).getString("id");

            AdvertiserApp.app_id = USER_INFORMATION.getJSONObject(0).getInt("app_id");
            AdvertiserApp.name = USER_INFORMATION.getJSONObject(0).getString("name");
            AdvertiserApp.age = USER_INFORMATION.getJSONObject(0).getInt("age");
            AdvertiserApp.description = USER_INFORMATION.getJSONObject(0).getString("description");
            AdvertiserApp.likes = USER_INFORMATION.getJSONObject(0).getInt("likes");
            AdvertiserApp.weight = USER_INFORMATION.getJSONObject(0).getDouble("weight");
            AdvertiserApp.height = USER_INFORMATION.getJSONObject(0).getDouble("height");
            AdvertiserApp.hair = USER_INFORMATION.getJSONObject(0).getString("hair");
            AdvertiserApp.eyes = USER_INFORMATION.getJSONObject(0).getString("eyes");
            AdvertiserApp.waist = USER_INFORMATION.getJSONObject(0).getDouble("waist");
            AdvertiserApp.hip = USER_INFORMATION.getJSONObject(0).getDouble("hip");
            AdvertiserApp.bust = USER_INFORMATION.getJSONObject(0).getDouble("bust");
            AdvertiserApp.feets = USER_INFORMATION.getJSONObject(0).getInt("feets");
            AdvertiserApp.isPreRegister = false;
            AdvertiserApp.photos = new Bitmap[5];
            for(int i=0;i<5;i++) {
                if(!USER_INFORMATION.getJSONObject(0).getString("photo"+(i+1)).isEmpty()){
                    byte[] photo_decode = Base64.decode(USER_INFORMATION.getJSONObject(0).getString("photo"+(i+1)), Base64.DEFAULT);
                    AdvertiserApp.photos[i] = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
                }
            }

            context.startActivity( new Intent(context, AdvertiserApp.class) );
            activity.finish();
        }
        else if(user_type.equals("client")) {
            // A client has one photo key instead of five. An empty value skips the assignment, so
            // ClientApp.photo keeps whatever it held before.
            assert object != null;
            JSONArray USER_INFORMATION = object.getJSONArray("USER_INFORMATION");

            userID = USER_INFORMATION.getJSONObject(0).getString("id");
            ClientApp.name = USER_INFORMATION.getJSONObject(0).getString("name");
            ClientApp.age = USER_INFORMATION.getJSONObject(0).getInt("age");

            if(!USER_INFORMATION.getJSONObject(0).getString("photo").isEmpty()){
                byte[] photo_decode = Base64.decode(USER_INFORMATION.getJSONObject(0).getString("photo"), Base64.DEFAULT);
                ClientApp.photo = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
            }

            context.startActivity(new Intent(context, ClientApp.class));
            activity.finish();
        }
        else if(user_type.equals("chatlist")) {
            // Names and photos are written by index into Chat.chatusername and Chat.chatuserphoto,
            // which must hold at least CHATLIST.length() entries. Photos stay as Base64 text here.
            // Slots past this reply's count keep what an earlier call left, and createChatList
            // runs only after every entry is written.
            assert object != null;
            JSONArray CHATLIST = object.getJSONArray("CHATLIST");

            for(int i=0;i<CHATLIST.length();i++) {
                Chat.chatusername[i] = CHATLIST.getJSONObject(i).getString("name");
                Chat.chatuserphoto[i]= CHATLIST.getJSONObject(i).getString("photo");
            }
            Chat.createChatList();
        }
        else if(user_type.equals("classified")) {
            // Parallel arrays: index i of each one holds entry i of CLASSIFIED. An empty array
            // leads to a CreateClassified call with count 0. Age, likeclicked and isonline are
            // kept as the strings sent.
            assert object != null;
            JSONArray CLASSIFIED = object.getJSONArray("CLASSIFIED");
            String[] user_id = new String[CLASSIFIED.length()];
            String[] user_name = new String[CLASSIFIED.length()];
            String[] user_age = new String[CLASSIFIED.length()];
            String[] user_state = new String[CLASSIFIED.length()];
            String[] user_city = new String[CLASSIFIED.length()];
            Bitmap[] user_photo = new Bitmap[CLASSIFIED.length()];
            String[] user_likeclicked = new String[CLASSIFIED.length()];
            String[] user_isonline = new String[CLASSIFIED.length()];

            for(int i=0;i<CLASSIFIED.length();i++) {
                user_id[i] = CLASSIFIED.getJSONObject(i).getString("id");
                user_name[i] = CLASSIFIED.getJSONObject(i).getString("name");
                user_age[i] = CLASSIFIED.getJSONObject(i).getString("age");
                user_state[i]= CLASSIFIED.getJSONObject(i).getString("state");
                user_city[i]= CLASSIFIED.getJSONObject(i).getString("city");
                user_likeclicked[i] = CLASSIFIED.getJSONObject(i).getString("likeclicked");
                user_isonline[i] = CLASSIFIED.getJSONObject(i).getString("isonline");

                user_photo[i] = null;
                if(!CLASSIFIED.getJSONObject(i).getString("photo").isEmpty()){
                    byte[] photo_decode = Base64.decode(CLASSIFIED.getJSONObject(i).getString("photo"), Base64.DEFAULT);
                    user_photo[i] = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
                }
            }
            // The count passed is CLASSIFIED.length(), which is the size of every array built
            // above.
            ClientApp.CreateClassified(user_id,user_name,user_age,user_state,user_city,user_photo,user_likeclicked,user_isonline, CLASSIFIED.length());
            // lastscreen records which list was built last: 1 for this list and 2 for favorites.
            ClientApp.lastscreen = 1;
        }
        else if(user_type.equals("advprofile")) {
            // Every field, numbers included, is read with getString, which gives the text form of
            // a numeric JSON value. The fields are passed to callAdvertiserProfile in this order.
            assert object != null;
            JSONArray ADV_PROFILE = object.getJSONArray("ADV_PROFILE");

            String adv_name = ADV_PROFILE.getJSONObject(0).getString("name");
            String adv_description = ADV_PROFILE.getJSONObject(0).getString("description");
            String adv_age = ADV_PROFILE.getJSONObject(0).getString("age");
            String adv_likes = ADV_PROFILE.getJSONObject(0).getString("likes");
            String adv_weight = ADV_PROFILE.getJSONObject(0).getString("weight");
            String adv_height = ADV_PROFILE.getJSONObject(0).getString("height");
            String adv_hair = ADV_PROFILE.getJSONObject(0).getString("hair");
            String adv_eyes = ADV_PROFILE.getJSONObject(0).getString("eyes");
            String adv_bust = ADV_PROFILE.getJSONObject(0).getString("bust");
            String adv_waist = ADV_PROFILE.getJSONObject(0).getString("waist");
            String adv_hip = ADV_PROFILE.getJSONObject(0).getString("hip");
            String adv_feets = ADV_PROFILE.getJSONObject(0).getString("feets");

            // Up to five photos, decoded as in the login branches; slots whose key is empty stay
            // null.
            Bitmap[] advphotos = new Bitmap[5];

            for(int i=0;i<5;i++) {
                if(!ADV_PROFILE.getJSONObject(0).getString("photo"+(i+1)).isEmpty()){
                    byte[] photo_decode = Base64.decode(ADV_PROFILE.getJSONObject(0).getString("photo"+(i+1)), Base64.DEFAULT);
                    advphotos[i] = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
                }
            }

            ClientApp.callAdvertiserProfile(adv_name,adv_description,adv_age,adv_likes,adv_weight,adv_height,adv_hair,adv_eyes,adv_bust,adv_waist,adv_hip,adv_feets,advphotos);
        }
        else if(user_type.equals("clientfav")) {
            // Same layout as the classified list but without likeclicked, and recorded as screen
            // 2.
            assert object != null;
            JSONArray CLIENT_FAV = object.getJSONArray("CLIENT_FAV");
            String[] user_id = new String[CLIENT_FAV.length()];
            String[] user_name = new String[CLIENT_FAV.length()];
            String[] user_age = new String[CLIENT_FAV.length()];
            String[] user_state = new String[CLIENT_FAV.length()];
            String[] user_city = new String[CLIENT_FAV.length()];
            String[] user_isonline = new String[CLIENT_FAV.length()];
            Bitmap[] user_photo = new Bitmap[CLIENT_FAV.length()];

            for(int i=0;i<CLIENT_FAV.length();i++) {
                user_id[i] = CLIENT_FAV.getJSONObject(i).getString("id");
                user_name[i] = CLIENT_FAV.getJSONObject(i).getString("name");
                user_age[i] = CLIENT_FAV.getJSONObject(i).getString("age");
                user_state[i]= CLIENT_FAV.getJSONObject(i).getString("state");
                user_city[i]= CLIENT_FAV.getJSONObject(i).getString("city");
                user_isonline[i] = CLIENT_FAV.getJSONObject(i).getString("isonline");

                user_photo[i] = null;
                if(!CLIENT_FAV.getJSONObject(i).getString("photo").isEmpty()){
                    byte[] photo_decode = Base64.decode(CLIENT_FAV.getJSONObject(i).getString("photo"), Base64.DEFAULT);
                    user_photo[i] = BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length);
                }
            }
            ClientApp.CreateClientFavorites(user_id,user_name,user_age,user_state,user_city,user_photo,user_isonline,CLIENT_FAV.length());
            ClientApp.lastscreen = 2;
        }
        else if(user_type.equals("geolocation")) {
            assert object != null;
            // Only the first GEOLOCATION entry is read, with every field as a string.
            JSONArray GEOLOCATION = object.getJSONArray("GEOLOCATION");

            String adv_name = GEOLOCATION.getJSONObject(0).getString("name");
            String adv_age = GEOLOCATION.getJSONObject(0).getString("age");
            String adv_weight = GEOLOCATION.getJSONObject(0).getString("weight");
            String adv_height = GEOLOCATION.getJSONObject(0).getString("height");
            String adv_hair = GEOLOCATION.getJSONObject(0).getString("hair");
            String adv_eyes = GEOLOCATION.getJSONObject(0).getString("eyes");
            String adv_bust = GEOLOCATION.getJSONObject(0).getString("bust");
            String adv_waist = GEOLOCATION.getJSONObject(0).getString("waist");
            String adv_hip = GEOLOCATION.getJSONObject(0).getString("hip");
            String adv_feets = GEOLOCATION.getJSONObject(0).getString("feets");

            Bitmap adv_photo = null;

            ClientApp.createGeolocationPopup(adv_name,adv_age,adv_weight,adv_height,adv_hair,adv_eyes,adv_bust,adv_waist,adv_hip,adv_feets,adv_photo);
        }
        // Reached only when the chosen branch did not throw, including after a login has already
        // started the next screen. A user_type that matches no branch just hides the overlay.
        LoadingController.HideLoading();
    }

    /**
     * A null active network and a network that exists but is not connected both count as offline.
     * Each outcome is also stored in hasConnection.
     */
    private boolean connectionStatus(){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            hasConnection = true;
            return true;
        } else
            hasConnection = false;
        return false;
    }

    /**
     * Runs the HTTP exchange on a background thread and hands the reply to onPostExecute on the
     * main thread. It reads urlstr and paramstr from the enclosing Connection.
     */
    private class requestConnection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Stays null if any step below throws, and onPostExecute treats null as a failed
            // request.
            String response = null;
            HttpURLConnection connection = null;

            try {
                URL host_url = new URL(urlstr);

                connection = (HttpURLConnection) host_url.openConnection();
                // Form-encoded POST: paramstr is sent as the body exactly as the constructor left
                // it.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Lenght",Integer.toString(paramstr.getBytes().length));
                connection.setRequestProperty("Content-Language", "pt-BR");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // setDoOutput(true) has to be set before getOutputStream for a body to be sent.
                // With caching off, each reply comes from the server.
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
                writer.write(paramstr);
                // flush pushes the body out before getInputStream waits for the reply. A status of
                // 400 or above makes getInputStream throw, so the task returns null.
                writer.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));

                // readLine drops line endings, so each line gets a trailing '\r'. For example a
                // two-line body a and b becomes "a\rb\r". An empty body gives an empty string, not
                // null.
                StringBuffer bufferTarget = new StringBuffer();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    bufferTarget.append(line).append('\r');
                }
                reader.close();
                response = bufferTarget.toString();
            }
            catch (Exception ex) {
                // Any failure, from a malformed URL to a network error, is only logged here.
                Log.d("TAG", ex.toString());
            } finally {
                // Runs on success and failure alike, so the connection is closed either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("oc_log", result);

                // Login replies nest two markers. For example 99_loginoc_clientlogin{...} loses 8
                // characters, leaving oc_clientlogin{...}, then 14 more, leaving only the JSON.
                // oc_advlogin is 11 characters long.
                if(result.contains("99_login")) {
                    String user_json = result.substring(8);
                    if(user_json.contains("oc_advlogin")) {
                        readJsonResult(user_json.substring(11), "adv");
                    } else if(user_json.contains("oc_preadvlogin")) {
                        readJsonResult(user_json.substring(14), "preadv");
                    } else if(user_json.contains("oc_clientlogin")) {
                        readJsonResult(user_json.substring(14), "client");
                    } else {
                        // Any other login reply is a message for the user, so the overlay is
                        // hidden first.
                        LoadingController.HideLoading();
                        // A reply of the form message&break&address shows the message and opens
                        // the address with an ACTION_VIEW intent; only the first two pieces are
                        // used.
                        if(user_json.contains("&break&")) {
                            String[] splited = user_json.split("&break&");
                            Toast.makeText(context, splited[0], Toast.LENGTH_LONG).show();
                            Uri my_link = Uri.parse(splited[1]);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,my_link);
                            activity.startActivity(browserIntent);
                        } else {
                            Toast.makeText(context, user_json, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if(result.contains("oc_chatlist")) {
                    // 11 is the length of oc_chatlist. The same rule gives 13, 12, 13 and 14 for
                    // the markers that follow.
                    String user_json = result.substring(11);
                    readJsonResult(user_json, "chatlist");
                } else if(result.contains("classified_ok")) {
                    String user_json = result.substring(13);
                    readJsonResult(user_json, "classified");
                } else if(result.contains("clientfav_ok")) {
                    String user_json = result.substring(12);
                    readJsonResult(user_json, "clientfav");
                } else if(result.contains("advprofile_ok")) {
                    String user_json = result.substring(13);
                    readJsonResult(user_json, "advprofile");
                } else if(result.contains("geolocation_ok")) {
                    String user_json = result.substring(14);
                    readJsonResult(user_json, "geolocation");
                } else if(result.contains("oc_clientep")) {
                    // An empty new_name keeps the current name. new_photo is applied only when it
                    // is not null and is not already the same object.
                    if(!ClientApp.new_name.isEmpty()) {
                        if(!ClientApp.name.equals(ClientApp.new_name)) {
                            ClientApp.name = ClientApp.new_name;
                        }
                    }

                    if(ClientApp.new_photo != null) {
                        if(ClientApp.photo != ClientApp.new_photo) {
                            ClientApp.photo = ClientApp.new_photo;
                        }
                    }
                    Toast.makeText(context, "Perfil Alterado!", Toast.LENGTH_LONG).show();
                    LoadingController.HideLoading();
                } else if(result.contains("oc_advep")) {
                    // An advertiser edit copies every pending new_ value without checks and ends
                    // pre-registration, replacing the starting values a preadv login set.
                    AdvertiserApp.isPreRegister = false;
                    AdvertiserApp.name = AdvertiserApp.new_advname;
                    AdvertiserApp.description = AdvertiserApp.new_advdescription;
                    AdvertiserApp.hair = AdvertiserApp.new_hair;
                    AdvertiserApp.eyes = AdvertiserApp.new_eyes;
                    AdvertiserApp.weight = AdvertiserApp.new_weight;
                    AdvertiserApp.height = AdvertiserApp.new_height;
                    AdvertiserApp.bust = AdvertiserApp.new_bust;
                    AdvertiserApp.waist = AdvertiserApp.new_waist;
                    AdvertiserApp.hip = AdvertiserApp.new_hip;
                    AdvertiserApp.feets = AdvertiserApp.new_feets;
                    Toast.makeText(context, "Perfil Alterado!", Toast.LENGTH_LONG).show();
                    LoadingController.HideLoading();
                } else if(result.contains("like_ok") || result.contains("deslike_ok")) {
                    if(result.contains("deslike_ok")) {
                        Toast.makeText(context, "Removida dos favoritos!",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Adicionada aos favoritos!",Toast.LENGTH_SHORT).show();
                    }
                } else if(result.contains("IMAGEM")) {
                    // IMAGEM anywhere in the reply selects the photo-upload message.
                    Toast.makeText(context, "Foto enviada para avaliação!",Toast.LENGTH_LONG).show();
                    LoadingController.HideLoading();
                } else if(result.contains("clientreg_ok") || result.contains("Email ja cadastrado!")) {
                    // A clientreg_ok reply with neither confirmation marker shows no toast; it
                    // only hides the overlay below.
                    if(result.contains("clientreg_ok") && result.contains("confirmation_email_ok")) {
                        Toast.makeText(context, "E-mail de confirmação enviado!", Toast.LENGTH_SHORT).show();
                        // Switches Login.init_vf to the child at index 1 once the confirmation
                        // mail has been sent.
                        Login.init_vf.setDisplayedChild(1);
                    } else if(result.contains("clientreg_ok") && result.contains("confirmation_email_error")) {
                        Toast.makeText(context, "Ocorreu um erro, tente novamente.", Toast.LENGTH_SHORT).show();
                    } else if(result.contains("Email ja cadastrado!")) {
                        Toast.makeText(context, "E-mail em uso..", Toast.LENGTH_SHORT).show();
                    }
                    LoadingController.HideLoading();
                } else {
                    // An empty reply, meaning the server sent no lines, is handled like
                    // molieres_null. Any other unrecognised reply gets a generic error toast.
                    if(result.contains("molieres_null") || result.isEmpty()) {
                        ClientApp.molieresNull();
                    } else {
                        Toast.makeText(context, "Ocorreu um erro em sua solicitação, tente novamente.", Toast.LENGTH_LONG).show();
                    }
                    LoadingController.HideLoading();
                }
            } catch (Exception ex) {
                // No reply (the request failed) or one that doesn't parse: the overlay goes and the
                // user is told.
                if (result == null || ex instanceof JSONException) {
                    LoadingController.HideLoading();
                    Toast.makeText(context, "Ocorreu um erro em sua solicitação, tente novamente.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
