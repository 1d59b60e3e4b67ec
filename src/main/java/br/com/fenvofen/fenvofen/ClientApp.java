/*
 * Runs the signed-in client's main screen: a ViewFlipper whose children are a user map (0), the
 * classified list (1), favourites (2), chat (3) and an advertiser profile (4), switched by a
 * toolbar menu and tab buttons. Tab handlers build Connection requests, while the public static
 * builders (CreateClassified, CreateClientFavorites, callAdvertiserProfile,
 * createGeolocationPopup, molieresNull) fill views through mStaticAct, so they only work after
 * onCreate has stored the activity there. The map mirrors the Firebase "geolocation" node into
 * markers, and chat popups listen to one conversation under "conversations" at a time through
 * static listener fields. Profile edits pass through the image picker result and the save button.
 */
package br.com.fenvofen.fenvofen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Implements OnMapReadyCallback so asyncMaps can hand this activity to getMapAsync; marker setup
 * then happens in onMapReady.
 */
public class ClientApp extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Static so the static builders and onBackPressed can switch screens; child indices used here
     * are 0 map, 1 classified, 2 favourites, 3 chat and 4 advertiser profile.
     */
    public static ViewFlipper clientappVF;
    /**
     * Most recently created instance; each static method reads views and context through it, so
     * calling one before onCreate has run fails with a NullPointerException.
     */
    private static Activity mStaticAct;
    /**
     * Current profile photo and name, read once in onCreate to fill the editor; name is also the
     * fallback when the typed name is too short.
     */
    public static Bitmap photo;
    public static String name;
    /**
     * Picked photo, already scaled and rotated by onActivityResult; while it is null the save
     * button sends an empty photo field.
     */
    public static Bitmap new_photo;
    /**
     * Name sent by the last save: either the old name or the typed one.
     */
    public static String new_name;
    public static int age;

    private ImageView bottom_line, middle_line, top_line, iv_clientphoto;
    private OkeyAnimation.VerticalSlideAnimation showTab, hideTab;
    private LinearLayout clientToolbarTab, client_ep_btn, clas_btn, geo_btn;
    private FrameLayout bt_chat, menu_btn;
    private Button bt_clientepsave;
    private EditText et_clientname;
    /**
     * Open/closed state of the toolbar tab; only menu_btn's handler flips it, which is why the
     * other buttons toggle the menu through callOnClick instead of animating it themselves.
     */
    private boolean menuIsClosed;
    private TextView client_ep_label,clas_label,geo_label;
    private ImageView client_ep_ic, clas_ic, geo_ic;
    private GoogleMap mMap;
    @SuppressLint("UseSparseArrays")
    private Map<String, Marker> markers = new HashMap<>();
    /**
     * Kept in a field so onMapReady can detach an earlier one and onDestroy can detach it at the
     * end.
     */
    private ChildEventListener geoChildEventListener;

    private TransformerClass transformer;
    /**
     * Screen index that onBackPressed restores when leaving the profile page (child 4).
     */
    public static int lastscreen;

    /**
     * One press-feedback fade from half to full opacity, shared by several buttons; its 500 ms
     * duration is set in onCreate.
     */
    private static AlphaAnimation pressButtonAnimation = new AlphaAnimation(0.5f, 1f);

    /**
     * Id and decoded photo of the last tapped map marker, set by the marker click handler and read
     * by createGeolocationPopup.
     */
    private static String markerId;
    private static Bitmap markerPhoto;
    private static DatabaseReference geo = FirebaseDatabase.getInstance().getReference().getRoot().child("geolocation");
    /**
     * Pending notification for the open chat as "id=count"; reset to this user's id with 0 when a
     * popup opens and updated on each send.
     */
    private static String notificationsOnSelectedChat;
    private static DatabaseReference conversationsRef = FirebaseDatabase.getInstance().getReference().getRoot().child("conversations");
    /**
     * The single active message listener and the query it is attached to; a new popup detaches the
     * old pair first, so only one conversation streams at a time.
     */
    private static ChildEventListener msgsChildEventListener;
    private static Query chatQuery;
    /**
     * Conversation key of the open popup: both user ids joined by "-".
     */
    private static String chatname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_app);

        // Stored before anything else, because the static builders and click handlers below reach
        // views through mStaticAct.
        mStaticAct = this;
        FrameLayout main_clientapp = findViewById(R.id.main_clientapp);
        FontsController.findAllTexts(main_clientapp);
        // Only requests the map; location, markers and marker clicks are set up when onMapReady
        // arrives.
        asyncMaps();

        LoadingController.activity = this;
        LoadingController.activityName = "Client";
        transformer = new TransformerClass(this);
        // Set on the shared static animation each time an activity is created; the value is always
        // the same.
        pressButtonAnimation.setDuration(500);

        clientappVF = findViewById(R.id.clientappVF);
        // 300 ms cross-fade applied whenever the flipper changes child.
        AlphaAnimation vfFadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation vfFadeOut = new AlphaAnimation(1.0f, 0.0f);
        vfFadeIn.setDuration(300);
        vfFadeOut.setDuration(300);
        clientappVF.setInAnimation(vfFadeIn);
        clientappVF.setOutAnimation(vfFadeOut);

        bt_chat = findViewById(R.id.bt_chat);

        menu_btn = findViewById(R.id.menu_btn);
        clientToolbarTab = findViewById(R.id.clientToolbarTab);
        top_line = findViewById(R.id.top_line);
        middle_line = findViewById(R.id.middle_line);
        bottom_line = findViewById(R.id.bottom_line);
        menuIsClosed = true;

        et_clientname = findViewById(R.id.et_clientname);
        iv_clientphoto = findViewById(R.id.iv_clientphoto);
        bt_clientepsave = findViewById(R.id.bt_clientepsave);
        // Fills the editor from the static name and photo; a null name shows an empty field and a
        // null photo leaves no image.
        et_clientname.setText(name);
        iv_clientphoto.setImageBitmap(photo);

        iv_clientphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // Request code 1 is the one onActivityResult checks before treating the result as
                // a picked image.
                mStaticAct.startActivityForResult(photoPickerIntent, 1);

            }
        });



        bt_clientepsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the current name so a short entry leaves it unchanged.
                new_name = name;
                String new_pic = "";

                // Only names longer than three characters are taken: a 3-letter entry keeps the
                // old name, a 4-letter one replaces it.
                if (et_clientname.getText().toString().length() > 3) {
                    new_name = et_clientname.getText().toString();
                }

                if (new_photo != null) {
                    // The photo goes out as JPEG at quality 100, Base64-encoded; Uri.encode below
                    // escapes the "+", "/" and line breaks that Base64.DEFAULT output can hold.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    new_photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    new_pic = Base64.encodeToString(byteArray, Base64.DEFAULT);
                }

                // Sends user id, name and photo (empty string when no new photo was picked) as
                // form-style parameters.
                new Connection(mStaticAct, mStaticAct, "http://api.example/mob/client_ep.php", "id=" + Connection.userID + "&name=" + Uri.encode(new_name) + "&photo=" + Uri.encode(new_pic));
            }
        });


        // Built from the same two dp values in opposite order, so hideTab reverses showTab.
        showTab = new OkeyAnimation.VerticalSlideAnimation(clientToolbarTab, transformer.dpToPx(1), transformer.dpToPx(70), 600, new AccelerateInterpolator());
        hideTab = new OkeyAnimation.VerticalSlideAnimation(clientToolbarTab, transformer.dpToPx(70), transformer.dpToPx(1), 600, new AccelerateInterpolator());

        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Branches on menuIsClosed and flips it, keeping the icon animation, the tab
                // animation and the flag in step.
                menu_btn.startAnimation(pressButtonAnimation);
                if (menuIsClosed) {
                    menuAnimation(true);
                    clientToolbarTab.startAnimation(showTab);
                    menuIsClosed = false;

                } else {
                    menuAnimation(false);
                    clientToolbarTab.startAnimation(hideTab);
                    menuIsClosed = true;
                }

            }
        });

        new Chat(this, "clientapp");

        bt_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while the chat screen (child 3) is already shown.
                if (clientappVF.getDisplayedChild() != 3) {

                    // Closes the menu through its own handler, so menuIsClosed stays correct.
                    if (!menuIsClosed) {
                        menu_btn.callOnClick();
                    }

                    bt_chat.startAnimation(pressButtonAnimation);

                    // Null as the raised icon: all three tab icons shrink and turn grey, because
                    // chat is not one of the tabs.
                    tabAnimation(null, geo_ic, client_ep_ic, clas_ic);

                    geo_label.setTextColor(Color.argb(255, 204, 204, 204));
                    client_ep_label.setTextColor(Color.argb(255, 204, 204, 204));
                    clas_label.setTextColor(Color.argb(255, 204, 204, 204));


                    // The chat button hides while its screen is shown; each of the other tab
                    // handlers makes it visible again.
                    bt_chat.setVisibility(View.GONE);

                    clientappVF.setDisplayedChild(3);
                }
            }
        });

        client_ep_btn = findViewById(R.id.client_ep_btn);
        clas_btn = findViewById(R.id.clas_btn);
        geo_btn = findViewById(R.id.geo_btn);
        client_ep_ic = findViewById(R.id.client_ep_ic);
        clas_ic = findViewById(R.id.clas_ic);
        geo_ic = findViewById(R.id.geo_ic);
        client_ep_label = findViewById(R.id.client_ep_label);
        clas_label = findViewById(R.id.clas_label);
        geo_label = findViewById(R.id.geo_label);

        geo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every tab handler follows the same steps: skip if already shown, raise its icon
                // and lower the others, colour the labels, toggle the menu, show the chat button
                // and switch the flipper child.
                if (clientappVF.getDisplayedChild() != 0) {

                    tabAnimation(geo_ic, client_ep_ic, clas_ic);

                    // Red (232, 28, 72) marks the active tab label and grey (204, 204, 204) the
                    // others, matching the icon tints in tabAnimation.
                    geo_label.setTextColor(Color.argb(255, 232, 28, 72));
                    client_ep_label.setTextColor(Color.argb(255, 204, 204, 204));
                    clas_label.setTextColor(Color.argb(255, 204, 204, 204));

                    // Toggles the menu through its handler so the flag and animations stay
                    // consistent.
                    menu_btn.callOnClick();
                    bt_chat.setVisibility(View.VISIBLE);

                    clientappVF.setDisplayedChild(0);

                }
            }
        });

        // Wires the filter panel and location spinners once, before the classified tab can be
        // opened.
        CreateClassifiedTab();

        clas_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (clientappVF.getDisplayedChild() != 1) {

                    Log.d("oc_log","classified called");

                    tabAnimation(clas_ic, client_ep_ic, geo_ic);

                    clas_label.setTextColor(Color.argb(255, 232, 28, 72));
                    geo_label.setTextColor(Color.argb(255, 204, 204, 204));
                    client_ep_label.setTextColor(Color.argb(255, 204, 204, 204));

                    menu_btn.callOnClick();


                    // Reassigned each time the tab opens; setOnClickListener replaces the previous
                    // listener, so a tap is handled once.
                    Button bt_clasfilter = findViewById(R.id.bt_clasfilter);
                    bt_clasfilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // "*" stands for no filter on that field.
                            String state = "*", city = "*";

                            Spinner clasfilter_states = findViewById(R.id.clasfilter_states);
                            Spinner clasfilter_cities = findViewById(R.id.clasfilter_cities);

                            // A chosen city sends both state and city; a state alone sends that
                            // state with city "*"; neither sends "*" for both.
                            if (!clasfilter_cities.getSelectedItem().toString().isEmpty()) {
                                state = clasfilter_states.getSelectedItem().toString();
                                city = clasfilter_cities.getSelectedItem().toString();
                            } else if (!clasfilter_states.getSelectedItem().toString().isEmpty()) {
                                state = clasfilter_states.getSelectedItem().toString();
                            }

                            LinearLayout sh_clasfilter = findViewById(R.id.sh_clasfilter);
                            // Collapses the filter panel through its own toggle handler before the
                            // new request.
                            sh_clasfilter.callOnClick();

                            new Connection(ClientApp.this, ClientApp.this, "http://api.example/mob/classified.php", "user_id=" + Connection.userID + "&state=" + state + "&city=" + city);

                        }
                    });

                    //init classified with default parameters
                    String state = "*", city = "*";
                    // Opening the tab always requests the unfiltered list first.
                    new Connection(ClientApp.this, ClientApp.this, "http://api.example/mob/classified.php", "user_id=" + Connection.userID + "&state=" + state + "&city=" + city);

                    bt_chat.setVisibility(View.VISIBLE);

                    clientappVF.setDisplayedChild(1);
                }
            }
        });

        client_ep_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  //client favourites

                if (clientappVF.getDisplayedChild() != 2) {

                    tabAnimation(client_ep_ic, clas_ic, geo_ic);

                    client_ep_label.setTextColor(Color.argb(255, 232, 28, 72));
                    geo_label.setTextColor(Color.argb(255, 204, 204, 204));
                    clas_label.setTextColor(Color.argb(255, 204, 204, 204));

                    menu_btn.callOnClick();



                    // Requests this user's favourites list by user id.
                    new Connection(ClientApp.this, ClientApp.this, "http://api.example/mob/clientfav.php", "user_id=" + Connection.userID);

                    bt_chat.setVisibility(View.VISIBLE);

                    clientappVF.setDisplayedChild(2);
                }
            }
        });


    } //end onCreate

//FUNCTIONS >

    private void asyncMaps() {
        // Expects the layout to hold a SupportMapFragment with id map; without it findFragmentById
        // returns null and getMapAsync throws.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Turns the three-line icon into an X when toX is true by fading the middle line and rotating
     * the outer lines by +45 and -45 degrees, and reverses it when false; below Lollipop nothing
     * animates.
     */
    private void menuAnimation(boolean toX) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (toX) {
                OkeyAnimation.AlphaAnimation fadeOut = new OkeyAnimation.AlphaAnimation(middle_line, 1f, 0f, 250);
                OkeyAnimation.RotateAnimation rot45 = new OkeyAnimation.RotateAnimation(top_line, 0f, 45f, 250);
                OkeyAnimation.RotateAnimation rotm45 = new OkeyAnimation.RotateAnimation(bottom_line, 0f, -45f, 250);
                middle_line.startAnimation(fadeOut);
                top_line.startAnimation(rot45);
                bottom_line.startAnimation(rotm45);

            } else {
                OkeyAnimation.AlphaAnimation fadeIn = new OkeyAnimation.AlphaAnimation(middle_line, 0f, 1f, 250);
                OkeyAnimation.RotateAnimation rot45 = new OkeyAnimation.RotateAnimation(top_line, 45f, 0f, 250);
                OkeyAnimation.RotateAnimation rotm45 = new OkeyAnimation.RotateAnimation(bottom_line, -45f, 0f, 250);
                middle_line.startAnimation(fadeIn);
                top_line.startAnimation(rot45);
                bottom_line.startAnimation(rotm45);
            }
        }
    }


    /**
     * Shrinks each of viewsToDown from full size to 80% and tints it grey, then grows viewToUp
     * from 80% back to full and tints it red; a null viewToUp only lowers the others.
     */
    private void tabAnimation(ImageView viewToUp, ImageView... viewsToDown) {
        for (ImageView iv : viewsToDown) {
            iv.startAnimation(new OkeyAnimation.ScaleAnimation(iv, 1.0f, 0.8f, 1.0f, 0.8f, 500, new AccelerateInterpolator()));
            iv.setColorFilter(Color.argb(255, 204, 204, 204));
        }
        if (viewToUp != null) {
            viewToUp.startAnimation(new OkeyAnimation.ScaleAnimation(viewToUp, 0.8f, 1.0f, 0.8f, 1.0f, 500, new AccelerateInterpolator()));
            viewToUp.setColorFilter(Color.argb(255, 232, 28, 72));
        }
    }

    /**
     * Sets up the location spinners and the open/close behaviour of the classified filter panel.
     */
    private void CreateClassifiedTab() {

        Log.d("oc_log","CreateClassifiedTab");

        final LinearLayout clasfilter_tab = findViewById(R.id.clasfilter_tab);
        final LinearLayout sh_clasfilter = findViewById(R.id.sh_clasfilter);
        final ImageView clasfilter_arrow = findViewById(R.id.clasfilter_arrow);

        // Fills the state and city spinners from the states array; the filter button later reads
        // their selected items.
        SpinnerClass.LocationSpinners(this, R.id.clasfilter_states, R.id.clasfilter_cities, R.array.states);

        sh_clasfilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sh_clasfilter.startAnimation(pressButtonAnimation);

                // The arrow's rotation doubles as the panel state: below 180 the panel counts as
                // closed, so the slide runs with 56dp then 190dp and, once it ends, the arrow
                // turns from 0 to 180.
                if (clasfilter_arrow.getRotation() < 180) {

                    OkeyAnimation.VerticalSlideAnimation showfilter = new OkeyAnimation.VerticalSlideAnimation(clasfilter_tab, transformer.dpToPx(56), transformer.dpToPx(190), 600, new AccelerateInterpolator());
                    showfilter.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            OkeyAnimation.RotateAnimation rotarrow = new OkeyAnimation.RotateAnimation(clasfilter_arrow, 0, 180, 150);
                            clasfilter_arrow.startAnimation(rotarrow);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    clasfilter_tab.startAnimation(showfilter);

                } else {

                    // Closing mirrors opening: the slide runs with 190dp then 56dp, and the arrow
                    // turns back from 180 to 0 after it ends.
                    OkeyAnimation.VerticalSlideAnimation hidefilter = new OkeyAnimation.VerticalSlideAnimation(clasfilter_tab, transformer.dpToPx(190), transformer.dpToPx(56), 600, new AccelerateInterpolator());
                    hidefilter.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            OkeyAnimation.RotateAnimation rotarrow = new OkeyAnimation.RotateAnimation(clasfilter_arrow, 180, 0, 150);
                            clasfilter_arrow.startAnimation(rotarrow);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    clasfilter_tab.startAnimation(hidefilter);

                }
            }
        });
    }


    /**
     * Rebuilds the favourites grid from parallel arrays that must each hold at least lenght
     * entries. Cards alternate between the left and right columns, so index 0 goes left, 1 right,
     * 2 left. Every card starts in the liked state.
     */
    public static void CreateClientFavorites(String[] adv_id, String[] adv_name, String[] adv_age, String[] adv_state, String[] adv_city, Bitmap[] adv_photo, String[] isonline, int lenght) {

        final LinearLayout left_favview = mStaticAct.findViewById(R.id.left_favview);
        final LinearLayout right_favview = mStaticAct.findViewById(R.id.right_favview);
        // Cleared first so a repeated call replaces the cards instead of appending.
        left_favview.removeAllViews();
        right_favview.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mStaticAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean leftside = true;

        for (int i = 0; i < lenght; i++) {

            View v = inflater.inflate(R.layout.classified_item, null);

            final ImageView clas_photo = v.findViewById(R.id.clas_photo);
            TextView clas_tv_name = v.findViewById(R.id.clas_tv_name);
            TextView clas_tv_age = v.findViewById(R.id.clas_tv_age);
            TextView clas_tv_location = v.findViewById(R.id.clas_tv_location);
            TextView clas_status_tx = v.findViewById(R.id.clas_status_tx);
            ImageView clas_status = v.findViewById(R.id.clas_status);

            final String thisadv_id = adv_id[i];
            if (adv_photo[i] != null)
                clas_photo.setImageBitmap(adv_photo[i]);
            // Only the first word of the name is shown, so "First Second" appears as "First".
            clas_tv_name.setText(adv_name[i].split(" ")[0]);
            clas_tv_age.setText(", " + adv_age[i]);
            clas_tv_location.setText(adv_state[i] + ", " + adv_city[i]);

            // Only the exact string "1" marks a card online; any other value keeps the layout's
            // default status.
            if (isonline[i].equals("1")) {
                clas_status_tx.setText("online");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    clas_status.setImageDrawable(mStaticAct.getResources().getDrawable(R.drawable.online_border, mStaticAct.getTheme()));
                } else {
                    clas_status.setImageDrawable(mStaticAct.getResources().getDrawable(R.drawable.online_border));
                }
            }

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1f);
            alphaAnimation.setDuration(400);
            clas_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clas_photo.startAnimation(alphaAnimation);
                    // Requests the advertiser profile for this card's id.
                    new Connection(mStaticAct, mStaticAct, "http://api.example/mob/advprofile.php", "id=" + thisadv_id);
                }
            });

            final ImageView clas_bt_like = v.findViewById(R.id.clas_bt_like);
            final ImageView clas_bt_chat = v.findViewById(R.id.clas_bt_chat);

            // Rotation works as the like flag: 1 degree means liked and 0 means not liked; the
            // like handler reads it back, and a single degree is barely visible.
            clas_bt_like.setImageResource(R.mipmap.bt_likeclicked);
            clas_bt_like.setRotation(1);

            // Bounce from 70% to full size around the centre over 600 ms, shared by this card's
            // like and chat buttons.
            final ScaleAnimation btnPressed = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            btnPressed.setInterpolator(new BounceInterpolator());
            btnPressed.setDuration(600);
            clas_bt_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scale bounce and fade-out run together; when the fade ends the icon and
                    // rotation flag swap and the icon fades back in over 400 ms.
                    AnimationSet animationSet = new AnimationSet(true);
                    AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
                    fadeout.setDuration(600);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Below 1 means not liked, so the tap makes it liked; from rotation 1
                            // it goes to 0 and shows the unliked icon.
                            if (clas_bt_like.getRotation() < 1) {
                                clas_bt_like.setRotation(1);
                                clas_bt_like.setImageResource(R.mipmap.bt_likeclicked);
                            } else {
                                clas_bt_like.setRotation(0);
                                clas_bt_like.setImageResource(R.mipmap.bt_likenotclicked);
                            }
                            AlphaAnimation fadein = new AlphaAnimation(0f, 1);
                            fadein.setDuration(400);
                            clas_bt_like.startAnimation(fadein);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    animationSet.addAnimation(btnPressed);
                    animationSet.addAnimation(fadeout);
                    clas_bt_like.startAnimation(animationSet);
                    // The like request goes out on every tap, when the animation starts, whichever
                    // way the icon toggles.
                    new Connection(mStaticAct, mStaticAct, "http://api.example/mob/like.php", "client_id=" + Connection.userID + "&adv_id=" + thisadv_id);
                }
            });


            // Copied into a final local so the listener captures this card's index.
            final int finalI = i;
            clas_bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears any listener on the shared bounce before reusing it here.
                    btnPressed.setAnimationListener(null);
                    clas_bt_chat.startAnimation(btnPressed);
                    createPopupChat(adv_id[finalI], adv_name[finalI], adv_photo[finalI]);
                }
            });


            // Alternates columns so cards fill both sides in turn.
            if (leftside) {
                left_favview.addView(v);
                leftside = false;
            } else {
                right_favview.addView(v);
                leftside = true;
            }

        }

    }

    /**
     * Same card building as CreateClientFavorites with an extra likeclicked array: only entries
     * equal to "1" start liked, the rest keep the layout's icon. All arrays must hold at least
     * lenght entries.
     */
    public static void CreateClassified(String[] adv_id, String[] adv_name, String[] adv_age, String[] adv_state, String[] adv_city, Bitmap[] adv_photo, String[] likeclicked, String[] isonline, int lenght) {

        final LinearLayout left_clasview = mStaticAct.findViewById(R.id.left_clasview);
        final LinearLayout right_clasview = mStaticAct.findViewById(R.id.right_clasview);
        // Cleared first so a new filter result replaces the old cards.
        left_clasview.removeAllViews();
        right_clasview.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mStaticAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean leftside = true;

        for (int i = 0; i < lenght; i++) {

            View v = inflater.inflate(R.layout.classified_item, null);

            final ImageView clas_photo = v.findViewById(R.id.clas_photo);
            TextView clas_tv_name = v.findViewById(R.id.clas_tv_name);
            TextView clas_tv_age = v.findViewById(R.id.clas_tv_age);
            TextView clas_tv_location = v.findViewById(R.id.clas_tv_location);
            TextView clas_status_tx = v.findViewById(R.id.clas_status_tx);
            ImageView clas_status = v.findViewById(R.id.clas_status);

            final String thisadv_id = adv_id[i];
            if (adv_photo[i] != null)
                clas_photo.setImageBitmap(adv_photo[i]);
            clas_tv_name.setText(adv_name[i].split(" ")[0]);
            clas_tv_age.setText(", " + adv_age[i]);
            clas_tv_location.setText(adv_state[i] + ", " + adv_city[i]);

            if (isonline[i].equals("1")) {
                clas_status_tx.setText("online");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    clas_status.setImageDrawable(mStaticAct.getResources().getDrawable(R.drawable.online_border, mStaticAct.getTheme()));
                } else {
                    clas_status.setImageDrawable(mStaticAct.getResources().getDrawable(R.drawable.online_border));
                }
            }

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1f);
            alphaAnimation.setDuration(400);
            clas_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clas_photo.startAnimation(alphaAnimation);
                    new Connection(mStaticAct, mStaticAct, "http://api.example/mob/advprofile.php", "id=" + thisadv_id);
                }
            });


            final ImageView clas_bt_like = v.findViewById(R.id.clas_bt_like);
            final ImageView clas_bt_chat = v.findViewById(R.id.clas_bt_chat);

            // Same 1-degree rotation flag as in the favourites grid, read back by the like handler
            // below.
            if (likeclicked[i].equals("1")) {
                clas_bt_like.setImageResource(R.mipmap.bt_likeclicked);
                clas_bt_like.setRotation(1);
            }

            final ScaleAnimation btnPressed = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            btnPressed.setInterpolator(new BounceInterpolator());
            btnPressed.setDuration(600);
            clas_bt_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnimationSet animationSet = new AnimationSet(true);
                    AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
                    fadeout.setDuration(600);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Toggle rule: rotation below 1 becomes liked, otherwise it becomes
                            // not liked.
                            if (clas_bt_like.getRotation() < 1) {
                                clas_bt_like.setRotation(1);
                                clas_bt_like.setImageResource(R.mipmap.bt_likeclicked);
                            } else {
                                clas_bt_like.setRotation(0);
                                clas_bt_like.setImageResource(R.mipmap.bt_likenotclicked);
                            }
                            AlphaAnimation fadein = new AlphaAnimation(0f, 1);
                            fadein.setDuration(400);
                            clas_bt_like.startAnimation(fadein);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    animationSet.addAnimation(btnPressed);
                    animationSet.addAnimation(fadeout);
                    clas_bt_like.startAnimation(animationSet);
                    // Sent on every tap regardless of the new state.
                    new Connection(mStaticAct, mStaticAct, "http://api.example/mob/like.php", "client_id=" + Connection.userID + "&adv_id=" + thisadv_id);
                }
            });


            // Final copy of the index for the chat listener to capture.
            final int finalI = i;
            clas_bt_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnPressed.setAnimationListener(null);
                    clas_bt_chat.startAnimation(btnPressed);
                    createPopupChat(adv_id[finalI], adv_name[finalI], adv_photo[finalI]);
                }
            });


            // Even indices go to the left column, odd ones to the right.
            if (leftside) {
                left_clasview.addView(v);
                leftside = false;
            } else {
                right_clasview.addView(v);
                leftside = true;
            }

        }

    }


    /**
     * Fills the profile screen (child 4) with the given fields and up to five photos, then
     * switches to it. pics must have at least five slots. Each photo becomes one screen-wide page,
     * and the horizontal scroll snaps to the nearest page when scrolling stops.
     */
    public static void callAdvertiserProfile(String name, String description, String age, String likes, String weight, String height, String hair, String eyes, String bust, String waist, String hip, String feets, Bitmap[] pics) {

        final ImageView[] adv_photos = new ImageView[5];
        // Page indicators, one per photo; the snap handler leaves only the current page's
        // indicator enabled.
        final ImageView[] iv_cpic = new ImageView[5];

        adv_photos[0] = mStaticAct.findViewById(R.id.photo1);
        adv_photos[1] = mStaticAct.findViewById(R.id.photo2);
        adv_photos[2] = mStaticAct.findViewById(R.id.photo3);
        adv_photos[3] = mStaticAct.findViewById(R.id.photo4);
        adv_photos[4] = mStaticAct.findViewById(R.id.photo5);

        iv_cpic[0] = mStaticAct.findViewById(R.id.c_pic1);
        iv_cpic[1] = mStaticAct.findViewById(R.id.c_pic2);
        iv_cpic[2] = mStaticAct.findViewById(R.id.c_pic3);
        iv_cpic[3] = mStaticAct.findViewById(R.id.c_pic4);
        iv_cpic[4] = mStaticAct.findViewById(R.id.c_pic5);

        // Only indicators 1 to 4 are disabled here; index 0 keeps whatever state it already had.
        iv_cpic[1].setEnabled(false);
        iv_cpic[2].setEnabled(false);
        iv_cpic[3].setEnabled(false);
        iv_cpic[4].setEnabled(false);


        for (int i = 0; i < adv_photos.length; i++) {
            // Placeholder icon first, so a page without a bitmap does not keep the previous
            // profile's photo.
            adv_photos[i].setImageResource(R.mipmap.ic_hair);
            if (pics[i] != null)
                adv_photos[i].setImageBitmap(pics[i]);
        }

        TextView adv_na = mStaticAct.findViewById(R.id.adv_na);
        TextView adv_likes = mStaticAct.findViewById(R.id.adv_likes);
        TextView adv_description = mStaticAct.findViewById(R.id.adv_description);
        TextView tv_hair = mStaticAct.findViewById(R.id.tv_hair);
        TextView tv_eyes = mStaticAct.findViewById(R.id.tv_eyes);
        TextView tv_weight = mStaticAct.findViewById(R.id.tv_weight);
        TextView tv_height = mStaticAct.findViewById(R.id.tv_height);
        TextView tv_bust = mStaticAct.findViewById(R.id.tv_bust);
        TextView tv_waist = mStaticAct.findViewById(R.id.tv_waist);
        TextView tv_hip = mStaticAct.findViewById(R.id.tv_hip);
        TextView tv_feets = mStaticAct.findViewById(R.id.tv_feets);

        adv_na.setText(name + ", " + age);
        adv_likes.setText(likes);
        adv_description.setText(description);

        // Labels are Portuguese for hair, eyes, weight in kg, height in m, bust, waist and hip in
        // cm, and feet.
        tv_hair.setText("Cabelo " + hair);
        tv_eyes.setText("Olhos " + eyes);
        tv_weight.setText("Peso " + weight + "kg");
        tv_height.setText("Altura " + height + "m");
        tv_bust.setText("Busto " + bust + "cm");
        tv_waist.setText("Cintura " + waist + "cm");
        tv_hip.setText("Quadril " + hip + "cm");
        tv_feets.setText("Pés " + feets);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mStaticAct.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width in pixels; each page is exactly this wide, which the snapping maths below
        // depends on.
        final int width = displayMetrics.widthPixels;

        for (int i = 0; i < adv_photos.length; i++) {
            // Makes each page full width so scroll offsets map to pages in multiples of width.
            adv_photos[i].getLayoutParams().width = width;
            if(pics!=null)
                if (pics[i] != null)
                    adv_photos[i].setImageBitmap(pics[i]);
        }


        final OkeyHorizontalScroll hScrollView = mStaticAct.findViewById(R.id.hScrollView);
        // Each profile opens on the first photo.
        hScrollView.fullScroll(View.FOCUS_LEFT);
        hScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // On finger lift the scroll view's scroller task starts; returning false
                        // leaves the touch to the scroll view's own handling.
                        hScrollView.startScrollerTask();
                        break;
                }
                return false;
            }
        });

        hScrollView.setOnScrollStoppedListener(new OkeyHorizontalScroll.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {

                // Half a page, computed with integer division before widening to float: width 1080
                // gives 540.
                float imgCenter = width / 2;
                int toX;

                // Picks the page whose centre has been passed: with width 1080, scrollX 1700 is
                // above 1620 but not above 2700, so page 2 is chosen, indicator 2 enabled and the
                // view snaps to 2160.
                if (hScrollView.getScrollX() > (width * 3 + imgCenter)) {
                    for (ImageView iv : iv_cpic)
                        iv.setEnabled(false);
                    iv_cpic[4].setEnabled(true);
                    toX = width * 4;

                } else if (hScrollView.getScrollX() > (width * 2 + imgCenter)) {
                    for (ImageView iv : iv_cpic)
                        iv.setEnabled(false);
                    iv_cpic[3].setEnabled(true);
                    toX = width * 3;

                } else if (hScrollView.getScrollX() > (width + imgCenter)) {
                    for (ImageView iv : iv_cpic)
                        iv.setEnabled(false);
                    iv_cpic[2].setEnabled(true);
                    toX = width * 2;
                } else if (hScrollView.getScrollX() > imgCenter) {
                    for (ImageView iv : iv_cpic)
                        iv.setEnabled(false);
                    iv_cpic[1].setEnabled(true);
                    toX = width;
                } else {
                    for (ImageView iv : iv_cpic)
                        iv.setEnabled(false);
                    iv_cpic[0].setEnabled(true);
                    toX = 0;
                }

                // Smooth-scrolls to the left edge of the chosen page.
                hScrollView.smoothScrollTo(toX, 0);
            }
        });

        // Shows the profile; pressing back on this child returns to lastscreen instead of asking
        // to log out.
        clientappVF.setDisplayedChild(4);

    }

    /**
     * Empties all four card columns of the classified and favourites grids.
     */
    public static void molieresNull() {
        LinearLayout left_clasview = mStaticAct.findViewById(R.id.left_clasview);
        LinearLayout right_clasview = mStaticAct.findViewById(R.id.right_clasview);
        LinearLayout left_favview = mStaticAct.findViewById(R.id.left_favview);
        LinearLayout right_favview = mStaticAct.findViewById(R.id.right_favview);
        left_favview.removeAllViews();
        right_favview.removeAllViews();
        left_clasview.removeAllViews();
        right_clasview.removeAllViews();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; a cancelled pick changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            Bitmap bitmap = null;

            //GET ORIENTATION
            int ORIENTATION_DEG = -1;
            // Create arr containing all columns we would like
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION };
            // Query cursor for orientation
            Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
              // Read orientation from cursor
            if(cur != null && cur.moveToFirst()) {
                // ORIENTATION_DEG stays -1 when the query returns null or no row; -1 matches no
                // case below, so no rotation is applied.
                ORIENTATION_DEG = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }

            //SCALE BITMAP AND SET ORIENTATION VARIABLE TO MATRIX
            try (InputStream stream = getContentResolver().openInputStream(selectedImage)) {
                bitmap = BitmapFactory.decodeStream(stream);
                // An undecodable image stops here, leaving the shown photo and new_photo
                // unchanged.
                if (bitmap == null) {
                    return;
                }
                   // Fixed 500 px height with the width kept in proportion in integer maths:
                   // 4000x3000 gives 4000*500/3000 = 666.
                   int newHeight = 500;
                int originalWidth = bitmap.getWidth();
                int originalHeight = bitmap.getHeight();
                int newWidth = originalWidth * newHeight / originalHeight;
                Matrix matrix = new Matrix();//rotate matrix
                Bitmap scaledBitmap;

                // Only 90, 180 and 270 actually rotate (case 0 adds a zero rotation); any other
                // value leaves the matrix as identity.
                switch(ORIENTATION_DEG){
                    case 0:
                        matrix.postRotate(0);
                        break;
                    case 90:
                        matrix.postRotate(90);
                        break;
                    case 180:
                        matrix.postRotate(180);
                        break;
                    case 270:
                        matrix.postRotate(270);
                        break;
                }

                // Scales first, then rotates the scaled copy, so the rotation works on the small
                // bitmap; at 90 or 270 the result is 500 px wide.
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, false);
            } catch (IOException e) {
                // On a read failure, bitmap keeps whatever it held, possibly null, and is still
                // shown and stored below.
                e.printStackTrace();
            }
            //Set the bitmap to the ImageView
            iv_clientphoto.setImageBitmap(bitmap);
            // Stored for the save button, which encodes it only when it is not null.
            new_photo = bitmap;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("oc_log", "onMapReady");

        mMap = googleMap;

        // Everything map-related needs fine or coarse location permission; with neither granted,
        // the map gets no location layer, markers or marker clicks.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);

            // Last known fix from the network provider, null when none exists; the camera zooms to
            // level 10 on it.
            Location initLocation = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (initLocation != null) {
                LatLng now = new LatLng(initLocation.getLatitude(), initLocation.getLongitude());
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(now, 10));
            }

            // Detaches a listener left by an earlier map callback so geolocation events are not
            // handled twice.
            if (geoChildEventListener != null)
                geo.removeEventListener(geoChildEventListener);

            geoChildEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Added and changed children share one path: a new key adds a marker, a known
                    // key moves it.
                    loadUsersLocation(dataSnapshot);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    loadUsersLocation(dataSnapshot);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    // Takes the marker off the map and drops its entry for that key.
                    markers.get(dataSnapshot.getKey()).remove();
                    markers.remove(dataSnapshot.getKey());
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // Registering replays every existing geolocation child through onChildAdded, so
            // markers appear for all current entries.
            geo.addChildEventListener(geoChildEventListener);

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The snippet is "id-photo" as built in loadUsersLocation; Base64.DEFAULT
                    // output holds no "-", so the split yields the id and then the photo.
                    String[] info = marker.getSnippet().split("-");
                    markerId = info[0];
                    // a marker without photo has nothing after the "-"
                    if (info.length > 1 && info[1] != null) {
                        byte[] decodedString = Base64.decode(info[1], Base64.DEFAULT);
                        markerPhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } else {
                        markerPhoto = null;
                    }
                    // Requests this marker's details; createGeolocationPopup reads the markerId
                    // and markerPhoto set here.
                    new Connection(ClientApp.this, ClientApp.this, "http://api.example/mob/geolocation.php", "id=" + markerId);
                    // Returning false keeps the map's default marker-click behaviour.
                    return false;
                }
            });


        }
    }

    /**
     * Turns one geolocation child into a marker. Its children are read three at a time as
     * latitude, longitude and Base64 photo; if a triple is short, next() throws
     * NoSuchElementException and the child is skipped with a log line. If the loop runs more than
     * once, only the last triple counts.
     */
    public void loadUsersLocation(DataSnapshot dataSnapshot) {
        String id = dataSnapshot.getKey();
        String userphoto = "";
        // Defaults hold when the child has no children: the marker goes to 0,0 with no photo.
        double latitude = 0, longitude = 0;

        Iterator i = dataSnapshot.getChildren().iterator();

        try {
            while (i.hasNext()) {
                latitude = Double.parseDouble(((DataSnapshot) i.next()).getValue().toString());
                longitude = Double.parseDouble(((DataSnapshot) i.next()).getValue().toString());
                userphoto = ((DataSnapshot) i.next()).getValue().toString();
            }
            LatLng latlng = new LatLng(latitude, longitude);
            Bitmap userpic;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout._marker, null);
            CircleImageView photo = v.findViewById(R.id.marker_photo);

            // A blank or single-space photo string keeps the layout's default image.
            if (!userphoto.equals(" ") && !userphoto.equals("")) {
                byte[] decodedString = Base64.decode(userphoto, Base64.DEFAULT);
                userpic = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                photo.setImageBitmap(userpic);
            }

            // Only a new key gets a marker with the rendered icon and the "id-photo" snippet; a
            // known key is just moved, so its icon and snippet stay as first built.
            if (!markers.containsKey(id)) {
                markers.put(id, mMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(v))).snippet(id + "-" + userphoto)));

            } else {

                markers.get(id).setPosition(latlng);


            }

        } catch (NoSuchElementException e) {
            Log.d("maps_log", "loadUserLocation failed: " + e.toString());
        }
    }


    /**
     * Renders an inflated layout into an ARGB_8888 bitmap at its measured size, laid out against
     * the screen dimensions, for use as a marker icon.
     */
    public Bitmap createDrawableFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.measure(displayMetrics.widthPixels / 4, displayMetrics.heightPixels / 4);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // Bitmap size comes from the measure pass above, not from the layout bounds.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }


    /**
     * Shows a dialog with details of the last tapped marker; markerId and markerPhoto come from
     * the marker click handler, so this relies on a marker tap having happened first. A photo tap
     * opens the full profile and closes the dialog, a like tap sends a like, and a chat tap opens
     * a chat popup.
     */
    public static void createGeolocationPopup(final String name, String age, String weight, String height, String hair, String eyes, String bust, String waist, String hip, String feets, Bitmap photo) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mStaticAct);
        LayoutInflater inflater = (LayoutInflater) mStaticAct.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View mView = inflater.inflate(R.layout.popup_geolocation, null);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        // Looked up after show(), once the dialog's content view is in place.
        final ImageView geo_photo = dialog.findViewById(R.id.geo_photo);
        final ImageView geobt_like = dialog.findViewById(R.id.geobt_like);
        final ImageView geobt_chat = dialog.findViewById(R.id.geobt_chat);

        if (markerPhoto != null) {
            geo_photo.setImageBitmap(markerPhoto);
        }
        TextView[] alltvs = new TextView[]{dialog.findViewById(R.id.geotv_na), dialog.findViewById(R.id.geotv_weight), dialog.findViewById(R.id.geotv_height), dialog.findViewById(R.id.geotv_hair), dialog.findViewById(R.id.geotv_eyes), dialog.findViewById(R.id.geotv_bust), dialog.findViewById(R.id.geotv_waist), dialog.findViewById(R.id.geotv_hip), dialog.findViewById(R.id.geotv_feets)};

        // Cleared first, then each field gets its Portuguese label and unit.
        for (TextView tv : alltvs)
            tv.setText("");

        alltvs[0].setText(name + ", " + age);
        alltvs[1].setText("Peso " + weight + "kg");
        alltvs[2].setText("Altura " + height + "m");
        alltvs[3].setText("Cabelo " + hair);
        alltvs[4].setText("Olhos " + eyes);
        alltvs[5].setText("Busto " + bust + "cm");
        alltvs[6].setText("Cintura " + waist + "cm");
        alltvs[7].setText("Quadril " + hip + "cm");
        alltvs[8].setText("Pés " + feets);


        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1f);
        alphaAnimation.setDuration(400);
        geo_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geo_photo.startAnimation(alphaAnimation);
                // Opens the full profile for the marker and closes this popup.
                new Connection(mStaticAct, mStaticAct, "http://api.example/mob/advprofile.php", "id=" + markerId);
                dialog.dismiss();
            }
        });
        geobt_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geobt_like.startAnimation(alphaAnimation);
                // No liked state is tracked here, unlike the grid cards; each tap sends a like
                // request.
                new Connection(mStaticAct, mStaticAct, "http://api.example/mob/like.php", "client_id=" + Connection.userID + "&adv_id=" + markerId);
            }
        });
        geobt_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geobt_chat.startAnimation(alphaAnimation);
                // Chat opens with the marker's id and photo and the name shown in this popup.
                createPopupChat(markerId, name, markerPhoto);
            }
        });

    }

    /**
     * Opens a chat dialog with user id: it derives the conversation key, streams that
     * conversation's messages in time order into the dialog, and writes new messages plus a
     * notification counter on send. id and Connection.userID must be numeric strings, or parsing
     * throws NumberFormatException.
     */
    private static void createPopupChat(String id, String name, final Bitmap photo) {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mStaticAct);
        LayoutInflater inflater = (LayoutInflater) mStaticAct.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View mView = inflater.inflate(R.layout.popup_chat, null);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        final LinearLayout pchat_view = dialog.findViewById(R.id.pchat_view);
        // Starts empty; the listener's initial onChildAdded calls fill in existing messages.
        pchat_view.removeAllViews();
        final ScrollView pchat_scrollview = dialog.findViewById(R.id.pchat_scrollview);
        // On every layout pass, posts a scroll to the bottom so it runs after layout and the
        // newest message stays in view as rows are added.
        pchat_scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pchat_scrollview.post(new Runnable() {
                    public void run() {
                        pchat_scrollview.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });

        CircleImageView pchat_photo = dialog.findViewById(R.id.pchat_photo);
        TextView pchat_name = dialog.findViewById(R.id.pchat_name);
        final EditText et_pchat = dialog.findViewById(R.id.et_pchat);
        final ImageView bt_pchatsend = dialog.findViewById(R.id.bt_pchatsend);
        final ImageView bt_closechat = dialog.findViewById(R.id.bt_closechat);

        //ajusta notification nesse popup
        notificationsOnSelectedChat = Connection.userID + "=0";

        // chat name is both ids, lower id first
        if (Integer.parseInt(id) > Integer.parseInt(Connection.userID)) {
            // Ids 7 and 12 give "7-12" from either side, so both users open the same node; equal
            // ids take the else branch.
            chatname = Connection.userID + "-" + id;
        } else {
            chatname = id + "-" + Connection.userID;
        }

        try {
            pchat_name.setText(name);
            pchat_photo.setImageBitmap(photo);
        } catch (NullPointerException e) {
        }

        // Only one message listener is kept in the static fields; the previous popup's is detached
        // before it is replaced.
        if (msgsChildEventListener != null && chatQuery != null)
            chatQuery.removeEventListener(msgsChildEventListener);

        // Messages under msgs are ordered by their time string; the "yyyy/MM/dd HH:mm:ss" format
        // sorts as text in time order.
        chatQuery = conversationsRef.child(chatname).child("msgs").orderByChild("time");
        msgsChildEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each message's fields are read as msg, sender_id, time, the alphabetical key
                // order of its children; the loop expects exactly these three per message.
                Iterator i = dataSnapshot.getChildren().iterator();
                String chatmsg, chatsenderid, chattime;
                while (i.hasNext()) {
                    chatmsg = ((DataSnapshot) i.next()).getValue().toString();
                    chatsenderid = ((DataSnapshot) i.next()).getValue().toString();
                    chattime = ((DataSnapshot) i.next()).getValue().toString();

                    View new_item = null;

                    // Own messages use the sent layout; others use the received layout with the
                    // partner's photo.
                    if (chatsenderid.equals(Connection.userID)) { //sended msgs
                        new_item = View.inflate(mStaticAct, R.layout.chat_sended_msg, null);
                        TextView chat_sendmsg = new_item.findViewById(R.id.chat_sendmsg);
                        TextView chat_sendtime = new_item.findViewById(R.id.chat_sendtime);
                        chat_sendmsg.setText(chatmsg);
                        // Reformats "yyyy/MM/dd HH:mm:ss" to "dd/MM/yyyy HH:mm": characters 0 to 9
                        // are the date, 11 to 15 the hours and minutes, and the date parts are
                        // reversed.
                        String date = chattime.substring(0, 10);
                        String time = chattime.substring(11, 16);
                        String[] datearray = date.split("/");
                        String formattedDate = datearray[2] + "/" + datearray[1] + "/" + datearray[0] + " " + time;
                        chat_sendtime.setText(formattedDate);

                    } else { //received msgs
                        new_item = View.inflate(mStaticAct, R.layout.chat_received_msg, null);
                        CircleImageView chat_recphoto = new_item.findViewById(R.id.chat_recphoto);
                        TextView chat_recmsg = new_item.findViewById(R.id.chat_recmsg);
                        TextView chat_rectime = new_item.findViewById(R.id.chat_rectime);
                        chat_recphoto.setImageBitmap(photo);
                        chat_recmsg.setText(chatmsg);
                        String date = chattime.substring(0, 10);
                        String time = chattime.substring(11, 16);
                        String[] datearray = date.split("/");
                        String formattedDate = datearray[2] + "/" + datearray[1] + "/" + datearray[0] + " " + time;
                        chat_rectime.setText(formattedDate);
                    }

                    if (new_item != null) {
                        pchat_view.addView(new_item);
                        // Each row fades in over 150 ms as it is added.
                        new_item.startAnimation(new OkeyAnimation.AlphaAnimation(new_item, 0, 1, 150));
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        chatQuery.addChildEventListener(msgsChildEventListener);

        // however the popup closes, its messages stop coming
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                chatQuery.removeEventListener(msgsChildEventListener);
            }
        });

        bt_pchatsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_pchatsend.startAnimation(pressButtonAnimation);

                Map<String, Object> map = new HashMap<>();
                // A push key gives each message a unique, time-ordered child name under msgs.
                String temp_key = conversationsRef.child(chatname).child("msgs").push().getKey();
                conversationsRef.child(chatname).child("msgs").updateChildren(map);
                DatabaseReference message_root = conversationsRef.child(chatname).child("msgs").child(temp_key);
                Map<String, Object> map2 = new HashMap<>();
                map2.put("msg", et_pchat.getText().toString());
                map2.put("sender_id", Connection.userID);
                DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String timeNow = formatter.format(new Date());
                // The same timestamp goes into the message and into the conversation's
                // lastmessagetime.
                map2.put("time", timeNow);
                conversationsRef.child(chatname).child("lastmessagetime").setValue(timeNow);
                // Whatever the input holds is sent, including an empty string.
                message_root.updateChildren(map2);

                //NOTIFICATIONS -----------------------------------------
                String[] ids = chatname.split("-"), keyandvalue = notificationsOnSelectedChat.split("=");
                String id;
                // The other participant is whichever half of the key is not this user.
                if (ids[0].equals(Connection.userID)) {
                    id = ids[1];
                } else {
                    id = ids[0];
                }
                // The first send after opening (still own id with 0) writes "other=1"; later sends
                // add one, so with partner 12 it goes "12=1" then "12=2". The count lives in the
                // static field, so each new popup starts again at 1.
                if (keyandvalue[0].equals(Connection.userID)) {
                    conversationsRef.child(chatname).child("notify").setValue(id + "=1");
                    notificationsOnSelectedChat = id + "=1";
                } else {
                    int notifycount = Integer.parseInt(keyandvalue[1]) + 1;
                    conversationsRef.child(chatname).child("notify").setValue(id + "=" + notifycount);
                    notificationsOnSelectedChat = id + "=" + notifycount;
                }

                // Input is cleared after the write calls are issued.
                et_pchat.setText("");
            }
        });

        bt_closechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_closechat.startAnimation(pressButtonAnimation);
                // Dismissing runs the dismiss listener, which detaches the message listener.
                dialog.dismiss();
            }
        });

    }


    @Override
    protected void onDestroy() {
        // Detaches the geolocation listener; chat listeners are detached when their popup is
        // dismissed.
        if (geoChildEventListener != null)
            geo.removeEventListener(geoChildEventListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Outside the profile screen, back asks whether to log out; on the profile (child 4) it
        // returns to lastscreen.
        if (clientappVF.getDisplayedChild() != 4) {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View mView = inflater.inflate(R.layout.popup_tem_certeza, null);
            mBuilder.setView(mView);
            final AlertDialog dialog = mBuilder.create();
            dialog.show();

            TextView popup_msg = dialog.findViewById(R.id.popup_msg);
            Button btn_yes = dialog.findViewById(R.id.btn_yes);
            Button btn_no = dialog.findViewById(R.id.btn_no);

            // Asks whether to leave the account.
            popup_msg.setText("Você deseja sair da sua conta?");
            btn_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //RESETA DADOS DO LOGIN
                    SharedPreferences prefs = ClientApp.this.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Turns the autologin flag off before going to Login.
                    editor.putBoolean("autologin", false);
                    editor.apply();

                    ClientApp.this.startActivity(new Intent(ClientApp.this, Login.class));
                    // finish() removes this activity, so back from Login does not return here.
                    finish();
                }
            });

            btn_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        } else {
            clientappVF.setDisplayedChild(lastscreen);
        }
    }
}
