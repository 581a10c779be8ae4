/*
 * Hosts the compass screen: a rotating dial and a needle that points to the place shown on the
 * current page of a pager, together with the distance to that place and a coloured circle for fix
 * quality. Compass readings flow from CompassService into the dial and the needle. Location fixes
 * from OndyLocationService update myLatitude and myLongitude and call calcTarget, which stores the
 * bearing that the needle adds to the dial angle. Selecting a page loads that page's PointModel
 * into the target fields and recomputes the same way. Dialogs add points, delete the current one
 * or attach a photo, and each ends in PointModel storage and a pager refresh.
 */
package com.evvalor.compass;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvalor.dialogs.AlertDialog;
import com.evvalor.dialogs.CalibrateDialog;
import com.evvalor.dialogs.InputCoordDialog;
import com.evvalor.dialogs.InputTextDialog;
import com.evvalor.dialogs.MenuDialog;
import com.evvalor.tools.CompassService;
import com.evvalor.tools.ImageLoader;
import com.evvalor.tools.OndyLocationService;
import com.evvalor.tools.Prefs;
import com.evvalor.tools.ResultCallback;
import com.evvalor.tools.Utils;
import com.evvalor.views.Drawer;
import com.evvalor.views.InertionView;
import com.evvalor.views.ViewPagerPatched;
import com.evvalor.views.Waterpass;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity  {
    private static final String LOG_TAG ="+++";

    /**
     * Request code for TakePhotoActivity; onActivityResult hands a bitmap to photoListener only
     * when this code comes back with RESULT_OK.
     */
    public static final int REQUEST_CAMERA = 886;

    private FrameLayout compassContainer;
    private LinearLayout pageContainer;
    private ImageView arrowLeft;
    private ImageView arrowRight;
    private Drawer panel;
    private LinearLayout panelWrapper;
    private Button edit;
    private Button add;
    private Button del;
    private Button photo;
    private TextView debugView;
    public InertionView compassView;
    private Waterpass waterpass;
    private ImageView lightning;

    private ImageView alertButton;
    private ImageView settingsButton;

    private TextView distance;
    private TextView distUnit;
    private ImageView distBg;
    private InertionView needle;
    /**
     * Initial bearing from here to the target in degrees, as written by calcTarget; the compass
     * callback adds the current dial angle to it to turn the needle.
     */
    private float targetPointAngle;
    private Timer requestTimer;
    private TimerTask timerTask;
    /**
     * Set in onCreate before anything reads it; calcScreen uses it for the window and the dp
     * conversion, so the static screen-size helpers need an instance to exist.
     */
    public static MainActivity instance;
    /**
     * Handoff slot for the captured image: setCameraBitmap stores it and onActivityResult passes
     * it to photoListener.
     */
    private static Bitmap cameraBitmap;

    //LOCATION
    private Location PITER = OndyLocationService.valueOf(59.91744613647461, 30.325057983398438);
    /**
     * Stay 0 until the first page's point is loaded after layout or a page is selected.
     */
    private double targetLatitude = 0;
    private double targetLongitude = 0;
    // Until a fix or while the permission is refused, the distance is measured from PITER.
    private double myLatitude = PITER.getLatitude();
    private double myLongitude = PITER.getLongitude();
    private double targetDistance = 0;
    private static final int RIBBON_SIZE = 300;
    /**
     * Width in dp of the drawer strip that stays on screen when the panel is collapsed.
     */
    private static final int HANDLE_SIZE = 50;
    private static final long REQUEST_PERIOD = 5000;
    /**
     * Static so the callback set before the camera activity starts is still reachable when the
     * result arrives; each press of the photo button replaces it.
     */
    private static ResultCallback<Bitmap> photoListener;

    // ADD/DEL pages
    public PageAdapter mAdapter;
    public ViewPagerPatched mPager;

    /**
     * Cached by calcScreen; 0 means not yet measured, so getScreenWidth and getScreenHeight repeat
     * the measurement until it yields a value.
     */
    private static int mSavedScreenWidth = 0;
    private static int mSavedScreenHeight = 0;
    private ImageView center;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before the getScreenWidth calls below, since calcScreen reads the window
        // through this static.
        instance = this;
        ImageLoader.init(this, Environment.getExternalStorageDirectory() + "/COMPASS/cache/");

        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        pageContainer = (LinearLayout) findViewById(R.id.page_container);

        compassContainer = (FrameLayout) findViewById(R.id.compass_container);
        // A square container as wide as the visible window, so the dial gets equal width and
        // height.
        compassContainer.setLayoutParams(new LinearLayout.LayoutParams(
                MainActivity.getScreenWidth(this), MainActivity.getScreenWidth(this)));
        adds = (LinearLayout) findViewById(R.id.adds_container);
        adds.setVisibility(View.GONE);
        lightning = (ImageView) findViewById(R.id.lightning);
        alertButton = (ImageView) findViewById(R.id.bt_alert);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertMagnetic();
            }
        });
        settingsButton = (ImageView) findViewById(R.id.bt_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalibrate();
            }
        });
        distance = (TextView) findViewById(R.id.distance);
        distUnit = (TextView) findViewById(R.id.dist_unit);
        distBg = (ImageView) findViewById(R.id.dist_bg);
        compassView = (InertionView) findViewById(R.id.compass);
        compassView.setOptions(20, true);
        debugView = (TextView) findViewById(R.id.debug_text);
        CompassService.getInstance(this).setOnAngleChanged(new CompassService.OnAngleChangedListener() {
            @Override
            public void onChange(float val) {
                // The dial turns opposite to the heading: a reading of 90 becomes 270, so the
                // dial's north mark keeps pointing north while the device turns.
                val = 360 - val;
                val = InertionView.normalize(val);
                compassView.setAngle(val);
                // The needle angle is relative to the dial: with a bearing of 45 and a dial angle
                // of 270 the needle is set to 315.
                needle.setAngle(targetPointAngle+val);
            }

            @Override
            public void onChangeVal(float delta, float absolute) {
            }

            @Override
            public void onOverflow(double strength) {

                // The visibility check means a burst of overflow reports gives one 70 ms flash at
                // a time instead of stacking hide tasks.
                if(lightning.getVisibility() != View.VISIBLE){
                    lightning.setVisibility(View.VISIBLE);
                    lightning.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lightning.setVisibility(View.GONE);
                            // A new random angle between 0 and 180 degrees is set after each
                            // flash, so the next one looks different; View.setRotation exists only
                            // from API 11, so older devices keep one orientation.
                            float f = (float) (Math.random()*180);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                                lightning.setRotation(f);
                            }

                        }
                    }, 70);

                }
                // The alert button stays tappable for 3 seconds after an overflow that found it
                // hidden; tapping it opens the magnetic warning.
                if(alertButton.getVisibility() != View.VISIBLE){
                    alertButton.setVisibility(View.VISIBLE);
                    alertButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertButton.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        });
       needle = (InertionView) findViewById(R.id.needle);
        needle.setOptions(30, true);

        waterpass = (Waterpass) findViewById(R.id.waterpass);


        // From Android 6 fine location is a runtime permission, so when it is not yet granted
        // initLocation waits for onRequestPermissionsResult. Earlier versions grant it at install,
        // so location starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, PERMISSIONS_REQUEST_LOCATION);
            } else {
                initLocation();
            }
        } else initLocation();





        // PAGES
        FragmentManager fm = getSupportFragmentManager();
        mAdapter = new PageAdapter(fm);
        mPager = (ViewPagerPatched) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so neighbouring fragments are not
        // rebuilt on every swipe.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        int position = 0;
        // Restores the page last saved by onPageSelected or addPage; without a saved key the first
        // page is shown.
        if (Prefs.containsKey("position")) position = Prefs.getIntProperty("position");
        mPager.setCurrentItem(position);



        // рассчоитываем страницу на которой остновились
        mPager.post(new Runnable() {
            @Override
            public void run() {
                int position = mPager.getCurrentItem();
                PageFragment fragment = (PageFragment) mAdapter.getItem(position);
                if (fragment == null) {
                    return;
                }
                PointModel point = PointModel.get(fragment.id);
                if (point == null) {
                    Log.i(LOG_TAG, "PageSelect Point not found in DB");
                    return;
                }
                targetLatitude = point.latitude;
                targetLongitude = point.longitude;
                calcTarget("init", OndyLocationService.SOURCE_OLD);
            }
        });


        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int position = mPager.getCurrentItem();
                // Закрываем редактирование при отшчете
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Takes the fragment at the position being dragged away from and turns off its
                    // edit mode and controls before the next page slides in.
                    PageFragment fragment = (PageFragment) mAdapter.instantiateItem(mPager, position);
                    if (fragment != null) fragment.enableEdit(false);
                    if (fragment != null) fragment.closeControls();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Arrows appear only where a neighbouring page exists: on the first page only the
                // right arrow, on the last only the left, and neither when there is a single page.
                arrowLeft.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                arrowRight.setVisibility(position < mAdapter.getCount() - 1 ? View.VISIBLE : View.GONE);
                // Saved on every selection so that onCreate reopens the same page.
                Prefs.addIntProperty("position", position);
                PageFragment fragment = (PageFragment) mAdapter.instantiateItem(mPager, position);
                if(fragment == null) {
                    Log.i(LOG_TAG, "PageSelect ERROR-BASE");
                    return;
                }

                fragment.onShow();

                PointModel point = PointModel.get(fragment.id);
                if (point == null) {
                    Log.i(LOG_TAG, "PageSelect Point not found in DB");
                    return;
                }
                targetLatitude = point.latitude;
                targetLongitude = point.longitude;
                // Unlike the startup path, the circle uses the accuracy status the location
                // service reports now.
                calcTarget("page changed", OndyLocationService.getInstance(MainActivity.this).getAccuracy());
            }
        });

            // MENU
        center = (ImageView) findViewById(R.id.center);
        center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExplication();
            }
        });


        // forward pager touches to the page container as well
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is copied to the page container and false is returned, so the pager
                // still processes the same touch for swiping.
                pageContainer.dispatchTouchEvent(event);
                return false;
            }
        });
        panelWrapper = (LinearLayout) findViewById(R.id.panel_wrapper);
        // Measures with an unspecified size (a MeasureSpec of 0) so that the wrapper's natural
        // width is known before the first layout pass.
        panelWrapper.measure(0, 0);
        int width = panelWrapper.getMeasuredWidth();
        panel = new Drawer(panelWrapper);
        panel.setType(Drawer.TYPE_LEFT);
        // Two rest positions: shifted left so that only a HANDLE_SIZE strip stays visible, or
        // fully open at 0. For example, a 300 px wide panel with a 50 dp handle at 2x density
        // gives -200 and 0.
        panel.setStableStates(new int[]{-width + Utils.dp2px(HANDLE_SIZE, this), 0});
        panel.setLimit(MainActivity.getScreenWidth(this) - width);
        panel.doSwitch(0);


        //THUMB
        panel.setOnChangeListener(new Drawer.OnChangeListener() {
            @Override
            public void onChange(int oldState, int newState) {
            }

            @Override
            public void onClick(int state) {
                // Tapping the handle flips between the two stable states set above.
                switch (panel.getState()) {
                    case 0:
                        panel.doSwitch(1);
                        break;
                    case 1:
                        panel.doSwitch(0);
                        break;
                }
            }
        });



        edit = (Button) findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mPager.getCurrentItem();
                PageFragment fragment = (PageFragment) mAdapter.getItem(position);
                fragment.openControls();
                fragment.enableEdit(true);

            }
        });

        add = (Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPageMenu();
            }
        });

        del = (Button) findViewById(R.id.del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delPage();
            }
        });


        photo = (Button) findViewById(R.id.photo);
        // The shot becomes the photo of the current page's point, kept in the image cache.
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the activity starts, because onActivityResult
                // reads the static field; it looks up the page that is current when the result
                // arrives, not the page current at the tap.
                MainActivity.setPhotoListener(new ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(int code, Bitmap result) {
                        PageFragment fragment = (PageFragment) mAdapter.instantiateItem(mPager, mPager.getCurrentItem());
                        PointModel point = PointModel.get(fragment.id);
                        // The cache key depends only on the point id, so every photo taken for
                        // point 17 is stored under photo-17.
                        point.photo = "photo-" + point.id;
                        ImageLoader.store(point.photo, result);
                        // The point is saved before showPoint runs, so the page re-reads it with
                        // its photo key.
                        updateData(point);
                        fragment.showPoint(point.id);
                    }
                });
                startActivityForResult(new Intent(MainActivity.this, TakePhotoActivity.class), REQUEST_CAMERA);
            }
        });
    }

    /**
     * Registers for fixes first, then seeds the position from the last known location or PITER, so
     * a distance can be computed before any fix. Called from onCreate, or after the permission is
     * granted.
     */
    private void initLocation(){
        OndyLocationService.getInstance(this).setListener(new OndyLocationService.ExternalLocationListener() {
            @Override
            public void OnLocationChanged(Location location, int accuracyStatus) {
                // A null location keeps the previous coordinates, but calcTarget still runs so the
                // circle reflects the new accuracy status.
                if (location != null) {
                    myLatitude = location.getLatitude();
                    myLongitude = location.getLongitude();
                    // Only non-null fixes are forwarded to the compass service.
                    CompassService.getInstance(MainActivity.this).setLocation(location);
                }
                calcTarget("location changed", accuracyStatus);
            }
        });
        Location location = OndyLocationService.getInstance(this).getMyLocation();
        if (location == null) location = PITER;
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        CompassService.getInstance(this).setLocation(location);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recomputes the distance, the bearing and the distance label from the current position and
     * target, and chooses the circle from accuracy. With the target still at 0,0, as before a page
     * is loaded, the distance shown is the distance to 0,0.
     */
    private void calcTarget(String source, int accuracy) {
        float[] results = new float[3];
        Location.distanceBetween(myLatitude, myLongitude, targetLatitude, targetLongitude, results);
        targetDistance = results[0];
        // distanceBetween fills results[0] with metres, results[1] with the initial bearing and
        // results[2] with the final bearing. The needle shows the initial one, the way to head
        // from here.
        targetPointAngle = results[1];
        String dist = "";
        String dim = "";

        // Below 3000 m the metres are truncated, so 2999.7 shows as 2999 m. From 3000 m the
        // kilometres are rounded half up, so 3000 shows as 3 km and 3500 shows as 4 km.
        if (this.targetDistance >= 3000) {
            dist = "" + Math.round(targetDistance / 1000);
            dim = getResources().getString(R.string.label_km);
        } else {
            dist = "" + (int) targetDistance;
            dim = getResources().getString(R.string.label_m);
        }
        // Only GPS, network, offline and old have a circle. Any other status leaves imgRes at 0,
        // which clears the background image.
        int imgRes = 0;
        if (accuracy == OndyLocationService.SOURCE_GPS) imgRes = R.drawable.circle_green;
        if (accuracy == OndyLocationService.SOURCE_NET) imgRes = R.drawable.circle_blue;
        if (accuracy == OndyLocationService.SOURCE_OFFLINE || accuracy == OndyLocationService.SOURCE_OLD) imgRes = R.drawable.circle_red;

        distance.setText(dist);
        distUnit.setText(dim);
        distBg.setImageResource(imgRes);

    }





    /**
     * Cannot be dismissed with back; the dialog is handed the compass service to work with, and
     * its button callback does nothing here.
     */
    public void showCalibrate() {
        CalibrateDialog dlg = new CalibrateDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_calibrate));
        dlg.setListener(new CalibrateDialog.CalibrateDialogListener() {
            @Override
            public void onClick(int buttonId, String title) {

            }
        });
        dlg.setCancelable(false);
        dlg.setCompass(CompassService.getInstance(MainActivity.this));
        dlg.show();
    }


    /**
     * Legend for the three circle colours that calcTarget puts behind the distance; opened by
     * tapping the center image.
     */
    public void showExplication() {
        MenuDialog dlg = new MenuDialog(this);
        int size = Utils.dp2px(58, this);
        dlg.setIconSize(size,size);
        dlg.setTitle(getResources().getString(R.string.title_accuracy));
        dlg.addItem(new MenuDialog.MenuDialogItem(1, R.drawable.explication_red, getResources().getString(R.string.explication_red)));
        dlg.addItem(new MenuDialog.MenuDialogItem(2, R.drawable.explication_blue, getResources().getString(R.string.explication_blue)));
        dlg.addItem(new MenuDialog.MenuDialogItem(3, R.drawable.explication_green, getResources().getString(R.string.explication_green)));
        dlg.show();
    }



    /**
     * Menu item ids 1 to 4 choose how the new point is made, and the listener dispatches on those
     * ids.
     */
    public void addPageMenu() {
        MenuDialog dlg = new MenuDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_add_point));
        dlg.addItem(new MenuDialog.MenuDialogItem(1, R.drawable.ic_launcher, getResources().getString(R.string.menu_add_here)));
        dlg.addItem(new MenuDialog.MenuDialogItem(2, R.drawable.ic_launcher, getResources().getString(R.string.menu_add_city)));
        dlg.addItem(new MenuDialog.MenuDialogItem(3, R.drawable.ic_launcher, getResources().getString(R.string.menu_add_search)));
        dlg.addItem(new MenuDialog.MenuDialogItem(4, R.drawable.ic_launcher, getResources().getString(R.string.menu_add_manual)));
        dlg.setListener(new MenuDialog.MenuDialogListener() {
            @Override
            public void onClick(MenuDialog.MenuDialogItem item) {
                if (item.id == 1) addPointHere();
                if (item.id == 2) showAddPointCity();
                if (item.id == 3) showAddPointSearch();
                if (item.id == 4) showAddPointCoord();
            }
        });
        dlg.show();
    }

    private void showAddPointCoord() {
        final InputCoordDialog dlg = new InputCoordDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_coordinates));
        // Prefills the current position, which is PITER until a fix arrives.
        dlg.setCoords(myLatitude, myLongitude);
        dlg.setListener(new InputCoordDialog.InputCoordDialogListener() {
            @Override
            public void onClick(int buttonId, double latitude, double longitude) {
                PointModel point = new PointModel();
                point.id = PointModel.makeId();
                point.latitude = latitude;
                point.longitude = longitude;
                point.name = getString(R.string.hint_just_added);
                point.type = Api.TYPE_POI;
                // Points from typed coordinates open in edit mode so that the placeholder name can
                // be changed.
                addPage(point, true);
                dlg.dismiss();
            }

        });

        dlg.show();
    }

    private void showAddPointSearch() {
        final InputTextDialog dlg = new InputTextDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_address));

        dlg.setListener(new InputTextDialog.InputTextDialogListener() {
            @Override
            public void onClick(int buttonId, String address) {
                // Button 0 is the confirming one; any other button closes the dialog without
                // searching.
                if (buttonId != 0) {
                    dlg.dismiss();
                    return;
                }

                final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                progress.setMessage(getString(R.string.wait));
                progress.show();
                Api.geoSearch(MainActivity.this, address, new ResultCallback<List<PointModel>>() {
                    @Override
                    public void onResult(int code, final List<PointModel> data) {
                        progress.dismiss();
                        // On no result the input dialog stays open so the address can be
                        // corrected.
                        if (data == null || code != 0 || data.size() == 0) {
                            Toast.makeText(MainActivity.this, R.string.alert_address_notfound, Toast.LENGTH_LONG).show();
                            Log.i(LOG_TAG, "no points found");
                            return;
                        }

                        if (data.size() == 1) {
                            addPage(data.get(0), true);
                            dlg.dismiss();
                            return;
                        }

                        MenuDialog menu = new MenuDialog(MainActivity.this);
                        menu.setTitle(getResources().getString(R.string.title_city));
                        for (int i = 0; i < data.size(); i++) {
                            PointModel point = data.get(i);
                            // Menu ids are list indexes, so the chosen item maps straight back
                            // through data.get(item.id).
                            menu.addItem(new MenuDialog.MenuDialogItem(i, R.drawable.ic_city, point.name));
                        }
                        menu.setListener(new MenuDialog.MenuDialogListener() {
                            @Override
                            public void onClick(MenuDialog.MenuDialogItem item) {
                                // A chosen search result is added without edit mode, and the input
                                // dialog closes after the choice.
                                addPage(data.get(item.id), false);
                                dlg.dismiss();
                            }
                        });
                        menu.show();
                    }
                });
            }
        });
        dlg.show();
    }

    private void showAddPointCity() {

        MenuDialog dlg = new MenuDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_city));
        final List<CityModel> cities = App.loadCityList(MainActivity.this);
        CityModel lastCity = null;
        // Headers with id -1 are added whenever the continent or country differs from the previous
        // city, so a list ordered by continent and then country shows one header per group.
        for (CityModel city : cities) {
            if (lastCity == null || !lastCity.continent.equals(city.continent))
                dlg.addItem(new MenuDialog.MenuDialogItem(-1, R.drawable.ic_continent, city.continent));

            if (lastCity == null || !lastCity.country.equals(city.country))
                dlg.addItem(new MenuDialog.MenuDialogItem(-1, R.drawable.ic_country, city.country));
            dlg.addItem(new MenuDialog.MenuDialogItem(city.id, R.drawable.ic_city, city.city));
            lastCity = city;
        }
        dlg.setListener(new MenuDialog.MenuDialogListener() {
            @Override
            public void onClick(MenuDialog.MenuDialogItem item) {
                // Every city whose id equals the chosen item id becomes a page; a header's -1
                // matches none unless a city has that id.
                for (CityModel city : cities) {
                    if (city.id == item.id) {
                        PointModel point = new PointModel();
                        point.id = PointModel.makeId();
                        point.latitude = city.lat;
                        point.longitude = city.lon;
                        point.name = city.city;
                        point.type = Api.TYPE_CITY;
                        // The city's photo reference is copied as it is, and pages made this way
                        // open without edit mode.
                        point.photo = city.photo;
                        addPage(point, false);
                    }
                }

            }
        });
        dlg.show();
    }

    private LinearLayout adds;

    private void addPointHere(){
        // Adding the current position needs a GPS fix, the same status that shows the green
        // circle. Anything lower only shows a warning.
        if (OndyLocationService.getInstance(this).getAccuracy() != OndyLocationService.SOURCE_GPS) {
            final AlertDialog dlg = new AlertDialog(this);
            dlg.setTitle(getResources().getString(R.string.title_warning));
            dlg.setMessage(getResources().getString(R.string.alert_no_gps));
            dlg.setButtons(AlertDialog.BUTTON_NO);
            dlg.setListener(new AlertDialog.AlertDialogListener() {
                @Override
                public void onClick(int buttonId) {
                    dlg.dismiss();
                }
            });
            dlg.show();
        } else {
            // getMyLocation is read only after the GPS check passes, and the point opens in edit
            // mode like the typed-coordinates path.
            Location location = OndyLocationService.getInstance(this).getMyLocation();
            PointModel point = new PointModel();
            point.id = PointModel.makeId();
            point.latitude = location.getLatitude();
            point.longitude = location.getLongitude();
            point.name = getResources().getString(R.string.hint_just_added);
            point.type = Api.TYPE_HERE;
            addPage(point, true);
        }


    }

    /**
     * Shown from onResume when the compass service returns code 1 on start.
     */
    public void alertNoCompass(){
        final AlertDialog dlg = new AlertDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_warning));
        dlg.setMessage(getResources().getString(R.string.alert_no_compass));
        dlg.setButtons(AlertDialog.BUTTON_NO);
        dlg.setListener(new AlertDialog.AlertDialogListener() {
            @Override
            public void onClick(int buttonId) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Unlike the other alerts, dismissing this one closes the activity.
     */
    public void alertNoNetwork(){
        final AlertDialog dlg = new AlertDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_warning));
        dlg.setMessage(getResources().getString(R.string.alert_no_network));
        dlg.setButtons(AlertDialog.BUTTON_NO);
        dlg.setListener(new AlertDialog.AlertDialogListener() {
            @Override
            public void onClick(int buttonId) {
                dlg.dismiss();
                MainActivity.this.finish();
            }
        });
        dlg.show();
    }

    /**
     * Opened from the alert button that onOverflow shows for a few seconds.
     */
    public void alertMagnetic(){
        final AlertDialog dlg = new AlertDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_warning));
        dlg.setMessage(getResources().getString(R.string.alert_magnetic));
        dlg.setButtons(AlertDialog.BUTTON_NO);
        dlg.setListener(new AlertDialog.AlertDialogListener() {
            @Override
            public void onClick(int buttonId) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Saves the point, refreshes the adapter count and jumps to the last position, where the page
     * is then looked up. Showing the point and enabling edit mode are delayed by 100 and 400 ms,
     * so edit mode comes after showPoint; if the fragment has no view yet, neither runs.
     */
    public void addPage(final PointModel point, final boolean enableEdit) {
        PointModel.store(point);
        mAdapter.recount();
        final int position = mAdapter.getCount() - 1;
        mPager.setCurrentItem(position);
        Prefs.addIntProperty("position", position);
        final PageFragment fragment = (PageFragment) mAdapter.instantiateItem(mPager, position);

        if (fragment.getView() != null) {
            fragment.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.showPoint(point.id);
                }
            }, 100);
            if (enableEdit) {
                fragment.getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fragment.enableEdit(true);
                    }
                }, 400);
            }
        }
    }

    /**
     * At least one page must remain: with a single page a toast is shown and nothing is deleted.
     */
    public void delPage() {
        if (mAdapter.getCount() <= 1) {
            Toast.makeText(this, R.string.warning_last_page, Toast.LENGTH_LONG).show();
            return;
        }
        final AlertDialog dlg = new AlertDialog(this);
        dlg.setTitle(getResources().getString(R.string.title_confirm));
        dlg.setMessage(getResources().getString(R.string.title_delete));
        dlg.setButtons(AlertDialog.BUTTON_YES | AlertDialog.BUTTON_NO);
        dlg.setListener(new AlertDialog.AlertDialogListener() {
            @Override
            public void onClick(int buttonId) {
                // Button 0 is yes here, as in the search dialog.
                if (buttonId != 0) {
                    dlg.dismiss();
                    return;
                }

                int position = mPager.getCurrentItem();
                PageFragment fragment = (PageFragment) mAdapter.instantiateItem(mPager, position);
                PointModel.del(PointModel.get(fragment.id));
                mAdapter.recount();
                FragmentManager fm = getSupportFragmentManager();
                // The pager is detached and given a fresh adapter, so every page is rebuilt from
                // the shortened point list.
                mPager.setAdapter(null);
                mAdapter = new PageAdapter(fm);
                mPager.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // The pager then moves one page back from the deleted position, so deleting page 3
                // shows page 2.
                mPager.setCurrentItem(position - 1);
                dlg.dismiss();
            }
        });
        dlg.show();
    }


    /**
     * Opens location and starts the compass and the animated views each time the screen returns.
     * Start code 1 shows the no-compass alert and code 3 the calibration dialog; other codes show
     * nothing. onPause undoes each step.
     */
    @Override
    protected void onResume() {
        OndyLocationService.getInstance(this).open();
        int res = CompassService.getInstance(this).start();
        if (res == 1) alertNoCompass();
        if (res == 3) showCalibrate();
        waterpass.start();
        compassView.start();
        needle.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        OndyLocationService.getInstance(this).close();
        CompassService.getInstance(this).stop();
        waterpass.stop();
        compassView.stop();
        needle.stop();
        super.onPause();
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 889;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // Only the first result is checked because only one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLocation();

            } else {
                Toast.makeText(this, "Until you grant the permission, we canot calculate distance", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Takes the status bar height from the system dimension, falling back to 25 dp, and subtracts
     * it from the visible frame height; the width is the frame width. An exception leaves the
     * cached values unchanged, so a 0 is measured again on the next call.
     */
    private static void calcScreen(Context context) {
        try {
            int statusBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            // dp2px is given the static instance rather than context, so the activity must already
            // exist.
            if (statusBarHeight == 0) statusBarHeight = Utils.dp2px(25, instance);

            Rect rect = new Rect();
            instance.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            mSavedScreenWidth = rect.right - rect.left;
            mSavedScreenHeight = rect.bottom - rect.top - statusBarHeight;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception calc screen size");
        }

    }

    /**
     * Measured once and cached in a static field, so later changes to the window size do not
     * change the result.
     */
    public static int getScreenWidth(Context context) {
        if (mSavedScreenWidth == 0) calcScreen(context);
        return mSavedScreenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (mSavedScreenHeight == 0) calcScreen(context);
        return mSavedScreenHeight;
    }

    /**
     * Measured on each call without the status bar subtraction that calcScreen applies; returns 0
     * if the window can't be read.
     */
    public int getScreenHeightNow() {
        try {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            return rect.bottom - rect.top;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception calc screen size");
        }
        return 0;
    }

    /**
     * Returns 0 when the system has no such dimension, without the 25 dp fallback used in
     * calcScreen.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * time is in seconds since the epoch, and 0 means never. Units are checked from years (365
     * days) through months (30 days) down to minutes, and the first non-zero one is used, except
     * days, which need at least 2: 30 hours gives d = 1, so it shows as 30 hours. Under one
     * minute, including future times, the now label is shown.
     */
    public static String getTimeAgo(Context context, long time) {
        if (time == 0) return context.getResources().getString(R.string.label_never);

        long now = System.currentTimeMillis() / 1000;
        long delta = now - time;
        long y = delta / (60 * 60 * 24 * 365);
        long m = delta / (60 * 60 * 24 * 30);
        long d = delta / (60 * 60 * 24);
        long h = delta / (60 * 60);
        long mm = delta / 60;
        return y > 0 ? y + " " + context.getResources().getString(R.string.label_years) :
                m > 0 ? m + " " + context.getResources().getString(R.string.label_months) :
                        d > 1 ? d + " " + context.getResources().getString(R.string.label_days) :
                                h > 0 ? h + " " + context.getResources().getString(R.string.label_hours) :
                                        mm > 0 ? mm + " " + context.getResources().getString(R.string.label_minutes) :
                                                context.getResources().getString(R.string.label_now);
    }

    public void sendPoint() {
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Maps each character through two parallel resource strings: the character at index i of the
     * input vocabulary becomes the character at index i of the output vocabulary. Characters not
     * in the vocabulary pass through unchanged, and a space always becomes an underscore.
     */
    public String translit(String string) {
        String voc1 = getString(R.string.translit_voc_in);
        String voc2 = getString(R.string.translit_voc_out);

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c1 = string.charAt(i);
            int index = voc1.indexOf(c1);
            char c2 = index == -1 ? c1 : voc2.charAt(index);
            if (c1 == ' ') c2 = '_';
            result.append(c2);
        }
        return result.toString();
    }


    static public void setCameraBitmap(Bitmap bitmap) {
        cameraBitmap = bitmap;
    }

    static public void setPhotoListener(ResultCallback<Bitmap> listener) {
        MainActivity.photoListener = listener;
    }

    /**
     * Only a successful camera result reaches the listener; cancelled results and other requests
     * go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (MainActivity.photoListener != null) {
                MainActivity.photoListener.onResult(resultCode, cameraBitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the edited point through the same store call that addPage uses.
     */
    private void updateData(PointModel point) {
        PointModel.store(point);
    }

}
