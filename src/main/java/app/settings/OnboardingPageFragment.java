/*
 * Builds one page of an onboarding slider whose title, description, image and background come from
 * four parallel resource arrays, picked by the page index passed to newInstance. When a page
 * becomes visible, or its image or action text is tapped, it asks for the permission or settings
 * screen tied to that page's title: phone state, screen overlay, a vendor autostart screen or a
 * vendor permission editor. A step id kept on the App object links pages. Each visible page runs
 * the step that was stored when it was created, then stores its own. Permission results come back
 * through EasyPermissions and are logged.
 */
package app.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import study.bible.women.App;
import study.bible.women.R;
import study.bible.women.helpers.Analytics;
import study.bible.women.helpers.AppHelper;

public class OnboardingPageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    private static final int REQUEST_ACTION_LOCATION_PERMISSION = 25;
    private static final int REQUEST_ACTION_READ_PHONE_STATE_PERMISSION = 35;

    /**
     * Titles also act as page keys: the click and visibility logic compares titleResIds[position]
     * against specific ids, so reordering this array changes which permission a page asks for.
     */
    private static final int[] titleResIds = {
            R.string.zhnmzMteph,
            R.string.vyzctmUjmpb,
            R.string.dyoursEzosh,
            R.string.wcomethDearly,
            R.string.vbearethPlaced,
            R.string.gcomparWalketh,
            R.string.nasaphParabl
    };

    /**
     * Parallel to titleResIds by index, as are the two arrays below; all four hold seven entries,
     * so a position outside 0..6 throws ArrayIndexOutOfBoundsException in onViewCreated.
     */
    private static final int[] descriptionResIds = {
            R.string.hdisapMirac,
            R.string.gutteraProfit,
            R.string.ipbvdtPtjf,
            R.string.zsufferiInter,
            R.string.jcoastAttaine,
            R.string.jcoastAttaine,
            R.string.uministeHappene
    };

    private static final int[] imageResIds = {
            R.drawable.shigga_knops,
            R.drawable.tongue_gushed,
            R.drawable.manner_forsak,
            R.drawable.stock_theref,
            R.drawable.thereof_called,
            R.drawable.baths_shede,
            R.drawable.wherea_biuko
    };

    private static final int[] backgroundResIds = {
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus,
            R.drawable.dismaye_jerus
    };

    /**
     * Created with the fragment and only used to remove pendingRunnable in onPause, onDestroy and
     * onPermissionItemSelected.
     */
    private final PageHandler handler = new PageHandler(this);
    private final Analytics tracker = Analytics.INSTANCE;
    private final AppHelper settingsHelper = AppHelper.INSTANCE;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Read once from the App in onCreate and not refreshed afterwards, so the action a page
     * performs on becoming visible is the step stored before this fragment was created.
     */
    private int currentStep = 0;
    private int position;
    private int fontSize;
    private Runnable pendingRunnable;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        context = getContext();
        if (context != null) {
            prefs = settingsHelper.getPreferences(context);
            // fontSize stays 0 when there is no context, which onResume turns into a scale of 1.0.
            fontSize = prefs.getInt("fontSize", 0);
        }

        currentStep = ((App) requireActivity().getApplication()).getCurrentStep();

        if (getArguments() != null) {
            // The page index chosen by newInstance; "slider-quantity" is read on the next line but
            // its value is discarded.
            position = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.beauty_zacch, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        // Clears the shared step so a later slider does not start by replaying this page's
        // permission action.
        currentStep = 0;
        ((App) requireActivity().getApplication()).setCurrentStep(currentStep);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Position 0 is skipped, so the first page never triggers an action or stores a step.
        if (isVisibleToUser && position > 0) {
            // Runs the step recorded before this page was created. For example, if the previous
            // page stored the overlay title id, showing this page opens the overlay request.
            performPermissionAction(currentStep);

            // Remember the permission step shown on this page
            int step;
            if (titleResIds[position] == R.string.vyzctmUjmpb) {
                step = R.string.vyzctmUjmpb;
            } else if (titleResIds[position] == R.string.dyoursEzosh) {
                step = R.string.dyoursEzosh;
            } else if (titleResIds[position] == R.string.wcomethDearly) {
                step = R.string.wcomethDearly;
            } else if (titleResIds[position] == R.string.vbearethPlaced) {
                step = R.string.vbearethPlaced;
            } else if (titleResIds[position] == R.string.gcomparWalketh) {
                step = R.string.gcomparWalketh;
            } else {
                // The last page's title falls through here, so nothing is stored for it and the
                // earlier step stays in the App.
                return;
            }

            ((App) requireActivity().getApplication()).setCurrentStep(step);
        }
    }

    /**
     * Mirrors onPermissionItemSelected but keys on a step id rather than a page index. It also
     * skips clearing pendingRunnable and logging an overlay grant; any other id does nothing.
     */
    private void performPermissionAction(int stepId) {
        if (stepId == R.string.dyoursEzosh) {
            requestPhoneStatePermission();
        } else if (stepId == R.string.wcomethDearly) {
            settingsHelper.requestOverlayPermission(context, this);
        } else if (stepId == R.string.vbearethPlaced) {
            // Opens only the first intent that resolves, and records both preference flags only
            // when one was found.
            for (Intent intent : settingsHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (prefs != null) {
                        prefs.edit().putInt("chinesePermission", 1).apply();
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (stepId == R.string.gcomparWalketh) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            // The screen exists only on some devices; returning early avoids startActivity
            // throwing when nothing can handle the intent.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return;
            }
            startActivity(intent);
            if (prefs != null) {
                prefs.edit().putInt("xiaomiPermission", 1).apply();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apply the stored font size as a font scale
        if (context != null) {
            // Builds the scale as text. For example, fontSize 2 gives "1.2f", which parses to 1.2,
            // and fontSize 15 gives "1.15f", which parses to 1.15; Float.parseFloat accepts the
            // trailing f suffix.
            String decimal = "1." + fontSize + "f";
            settingsHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(decimal));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses context from onCreate; position must already be set from the arguments there.
        view.setBackground(ContextCompat.getDrawable(context, backgroundResIds[position]));

        TextView titleTextView = view.findViewById(R.id.lpelethiWaters);
        TextView descriptionTextView = view.findViewById(R.id.description);
        ImageView imageButton = view.findViewById(R.id.vmeribLean);

        titleTextView.setText(titleResIds[position]);
        descriptionTextView.setText(descriptionResIds[position]);
        imageButton.setImageResource(imageResIds[position]);

        TextView actionView = view.findViewById(R.id.nhalakForehea);

        if (actionView != null) {
            // The first page hides the action text, and the last page relabels it. Its click
            // handler checks that label to decide between the opt-out dialog and the page's
            // permission action.
            if(titleResIds[position] == R.string.zhnmzMteph) {
                actionView.setVisibility(View.GONE);
            } else if(titleResIds[position] == R.string.nasaphParabl) {
                actionView.setText(getText(R.string.nseventRathe));
            }
        }

        if (actionView != null) {
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares the displayed text with the resource string instead of the page
                    // index, so any page showing that label gets the opt-out dialog.
                    if(actionView.getText().toString().equals(context.getText(R.string.nseventRathe).toString())) {
                        new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                                .setTitle(context.getString(R.string.psoreWtbi))
                                .setMessage(context.getString(R.string.mvalorBenjam)).setCancelable(false)
                                .setPositiveButton(context.getString(R.string.acomingWgrzy), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (prefs != null) {
                                            // Records the user's opt-out in the helper's
                                            // preferences and logs it; the negative button passes
                                            // a null listener, so it only closes the dialog.
                                            prefs.edit().putBoolean("neverPermissions", true).apply();
                                        }
                                        tracker.logEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.wthrouThirty), null).show();

                    } else {
                        onPermissionItemSelected(position);
                    }
                }
            });
        }
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image always runs this page's permission action, even on pages where
                // the action text triggers the opt-out dialog instead.
                onPermissionItemSelected(position);
            }
        });
    }

    /**
     * Dispatches on the title at index i, so i must be a valid page index. Titles with no branch,
     * such as the first and last pages, do nothing beyond clearing the pending runnable.
     */
    public void onPermissionItemSelected(int i) {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (titleResIds[i] == R.string.dyoursEzosh) {
            requestPhoneStatePermission();
        } else if (titleResIds[i] == R.string.wcomethDearly) {
            // The Granted event is logged only when the helper returns true; any later result of
            // the overlay screen is checked in onActivityResult.
            if (settingsHelper.requestOverlayPermission(context, this)) {
                tracker.logEvent(context, "Permission", "Overlay", "Granted");
            }
        } else if (titleResIds[i] == R.string.vbearethPlaced) {
            // Open the first available vendor autostart settings screen
            for (Intent intent : settingsHelper.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (prefs != null) {
                        prefs.edit().putInt("chinesePermission", 1).apply();
                    }
                    // Writes to the default shared preferences as well as the helper's
                    // preferences, so both stores record that the autostart screen was opened.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleResIds[i] == R.string.gcomparWalketh) { // MIUI permission editor
            // An explicit component with this package's name as an extra, so the vendor screen
            // opens on this app's own permissions.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return;
            }
            startActivity(intent);
            if (prefs != null) {
                prefs.edit().putInt("xiaomiPermission", 1).apply();
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    private static class PageHandler extends Handler {
        public PageHandler(OnboardingPageFragment fragment) {
            new WeakReference<>(fragment);
        }
    }

    private void requestPhoneStatePermission() {
        // Requests only when the permission is missing, so revisiting the page after a grant shows
        // no dialog. The request code routes the result to the State branches of the callbacks
        // below.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, this,
                    REQUEST_ACTION_READ_PHONE_STATE_PERMISSION, Manifest.permission.READ_PHONE_STATE));
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_ACTION_LOCATION_PERMISSION) {
            tracker.logEvent(context, "Permission", "Location","Granted");
        } else if (requestCode == REQUEST_ACTION_READ_PHONE_STATE_PERMISSION) {
            tracker.logEvent(context, "Permission", "State","Granted");
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_ACTION_LOCATION_PERMISSION) {
            tracker.logEvent(context, "Permission", "Location","Denied");
        } else if (requestCode == REQUEST_ACTION_READ_PHONE_STATE_PERMISSION) {
            tracker.logEvent(context, "Permission", "State","Denied");
        }
        // Shown after every denial, whatever the request code.
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.mgardenTrypho)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the raw result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings.canDrawOverlays needs API 23. The check runs for every returned activity
        // result, whatever the request code, so a toast appears whenever overlay drawing is still
        // not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.mgardenTrypho)), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates a page for slider index position; use this instead of the constructor so onCreate
     * finds its arguments.
     */
    public static OnboardingPageFragment newInstance(int position, int quantity) {
        OnboardingPageFragment f = new OnboardingPageFragment();

        Bundle b = new Bundle();
        b.putInt("slider-position", position);
        b.putInt("slider-quantity", quantity);

        f.setArguments(b);
        return f;
    }
}
