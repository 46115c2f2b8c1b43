package com.example.splashscreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.cyredor.microscope.ActivityCamera;
import com.cyredor.microscope.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.concurrent.atomic.AtomicBoolean;

import apps.AdUnits;
import apps.AppCatalog;
import apps.AppItem;
import apps.AppListAdapter;
import consent.ConsentPlatform;

public class MoreAppsActivity_v18 extends Activity implements InterstitialManager.Listener {

    public static final String TAG = "MoreAppsActivity_v18";

    private AdView bannerAd;
    FrameLayout adContainer;
    /**
     * Each instance holds its own, set when its ad setup completes, so none outlives its activity.
     */
    public InterstitialManager interstitialAd;

    public static String packageName;
    String lastEvent;
    Button shareButton, publisherButton;
    RelativeLayout cameraLayout;
    ListView appList;
    TextView privacyPolicyView;

    InstallReferrerClient installReferrerClient;
    private ConsentManager consentManager;

    ProgressDialog progressDialog;
    Handler messageHandler;
    private final int READY_WHAT = 1;
    boolean adReady = false;

    private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);

    // Ocultar el dialogo con el progreso de la carga de la publicidad.
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // Obtener las referencias de los controles
    private void initViews() {
        // Obtengo los botones "Enviar" y "Mas aplicaciones", el layout para volver a la actividad de la camara y la lista con los packages que se vana mostrar
        shareButton = findViewById(R.id.shareButton);
        publisherButton = findViewById(R.id.publisherButton);
        cameraLayout = findViewById(R.id.cameraLayout);
        appList = findViewById(R.id.listaApps);
        privacyPolicyView = findViewById(R.id.buttonPrivacyPolicy);
    }
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the pixel width to density-independent units, and the cast truncates. For
        // example, 1080 px at density 2.75 gives 392.7, which becomes 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    private void initAds() {
        // getAndSet returns the previous value, so only the first call continues. initAds is
        // reached both from the consent callback and directly from onCreate, and this keeps the
        // setup to once per activity instance.
        if (adsInitStarted.getAndSet(true)) return; // ← clave: evita doble init

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                InterstitialManager.initialize(getApplicationContext());
                adContainer = findViewById(R.id.ad_container);
                // Posting queues loadBannerAd on the container's thread so it runs after this
                // callback returns, once the container can be measured and filled.
                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                });
                interstitialAd = new InterstitialManager(MoreAppsActivity_v18.this, AdUnits.interstitialId, true);
                interstitialAd.setListener(MoreAppsActivity_v18.this);
                // The interstitial starts disabled and only onResume enables it. If setup finishes
                // after onResume has run, it stays disabled until the next resume.
                interstitialAd.setEnabled(false);
            }
        });
    }

    // Vincular los eventos de los controles
    private void setListeners() {
        this.shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareApp();
            }

        });

        this.publisherButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPublisherPage();
            }
        });

        this.cameraLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInterstitialOrOpenCamera();
            }
        });

        this.privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String privacyPolUrl = "http://www.examplepublisher.example/privacy_policy/privacy_policy.html";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(privacyPolUrl));
                startActivity(i);
            }
        });
    }

    @Override
    public void onInterstitialClosed() {
        // Abrir la actividad con la visualización de la cámara
        openCamera();
    }

    @Override
    // Gestionar el handler utilizado para la prórroga de la actividad despues de dar el consentimiento para las cookies.
    public void onConsentUpdated() {

        // Le notifico al handler la recepcion del consentimiento recibido
        Message msgContinue = new Message();
        // This must match the value handleMessage checks. Any other value leaves adReady false,
        // and the dialog then waits the full timeout.
        msgContinue.what = READY_WHAT;
        messageHandler.sendMessage(msgContinue);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fijar la orientación de la actividad en el valor retrato (portrait)
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_more_apps);

        // Log the Mobile Ads SDK version.
        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersionString());
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initStatus) { /* no-op; init gate happens later */ }
        });

        consentManager = ConsentManager.getInstance(getApplicationContext());
        // Consent gathering flow
        consentManager.gatherConsent(this, consentError -> {
            if (consentError != null) {
                // Consent not obtained in current session.
                Log.w(TAG, String.format("%s: %s",
                        consentError.getErrorCode(),
                        consentError.getMessage()));
            }


            // Init Ads Sdk (only init if Sdk is not init before).
            if (consentManager.canRequestAds()) {
                initAds();
            }

            if (consentManager.isPrivacyOptionsRequired()) {
                // Rebuilds the options menu so onCreateOptionsMenu re-reads
                // isPrivacyOptionsRequired after consent is gathered.
                this.invalidateOptionsMenu();
            }
        });

        // Covers the case where ads can already be requested before gathering finishes. The
        // callback covers consent obtained now, and adsInitStarted prevents a second setup.
        if (consentManager.canRequestAds()) {
            // Init Ads Sdk
            initAds();
        }

        // Create new Handler to receive message from a thread
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == READY_WHAT) {
                    // Si recibo el OK del evento del consentimiento de las cookies
                    adReady = true;
                }
            }
        };

        // Install Referrer es un servicio que consigue información detallada de la instalación.
        // (por ejemplo, la fuente de instalación, una versión de la aplicación)
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerServiceDisconnected() {
                // ReferrerReceiver not initialized
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // Only OK is handled. Any other code leaves the connection as it is and logs
                    // nothing.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        try {
                            ReferrerDetails response = installReferrerClient.getInstallReferrer();
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                            // Log para obtener información detallada
                            Log.d(TAG, "referrerUrl=" + referrerUrl);
                            Log.d(TAG, "referrerClickTime=" + referrerClickTime);
                            Log.d(TAG, "appInstallTime=" + appInstallTime);
                            Log.d(TAG, "instantExperienceLaunched=" + instantExperienceLaunched);
                        } catch (Exception ignore) {
                        }

                        // Runs whether or not reading the details threw, so the connection is
                        // closed after any attempt on a successful setup.
                        installReferrerClient.endConnection();
                        break;
                }
            }
        });


        // Recoger el valor del package de la aplicación
        packageName = getApplicationContext().getPackageName();

        // Obtener las referencias de los controles.
        initViews();

        // Vincular los eventos de los controles.
        setListeners();

        // Obtener listado
        AppCatalog canal = new AppCatalog(getApplicationContext());

        // listaApps está definido en el layout con un ListView
        this.appList.setAdapter(new AppListAdapter(getApplicationContext(), R.layout.main_package_item, canal.getApps()));

        this.appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores negative positions before reading the item.
                if (position >= 0) {
                    AppItem packageInfo = (AppItem) parent.getItemAtPosition(position);
                    lastEvent = packageInfo.getPackageName();

                    Toast.makeText(getApplicationContext(), lastEvent, Toast.LENGTH_SHORT).show();

                    try {
                        // Opens the store page of the chosen package. If no app handles the market
                        // scheme, startActivity throws and the click does nothing more than the
                        // toast.
                        Uri uri = Uri.parse("market://details?id=" + packageInfo.getPackageName());
                        Intent intento = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intento);
                    } catch (Exception exp) {
                    }
                }
            }
        });

        // Mostrar el dialogo con un texto "Loading..." hebntras se espera por la carga de los anuncios
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setMessage("Loading...");
        progressDialog.setTitle("Example Publisher");
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot close the dialog. Only the timer thread or onDestroy removes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Lanzar un thread, para TimerTask
        Thread timerThread = new Thread(new Runnable() {
            int attempts = 0;

            public void run() {
                try {
                    // Waits at most 8 passes of one second, about 8 s in total. It stops earlier
                    // once the handler sets adReady after a consent update.
                    while (!adReady && attempts < 8) {
                        // Espero 1 segundo a que se verifiquen las banderas
                        Thread.sleep(1000);
                        attempts++;
                    }

                    // Cierro la ventana con el texto "Loading...", mostrado hasta ahora.
                    if (!isFinishing()) {
                        dismissProgressDialog();
                    }

                } catch (IllegalArgumentException e) {
                    // Do nothing. This is okay.
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Clearing the field makes any later dismissProgressDialog call, such as the
                    // one in onDestroy, skip this dialog.
                    progressDialog = null;
                }
            }
        });

        // Arrancar el contador de 8 segundos
        timerThread.start();
    }

    void loadBannerAd() {

        bannerAd = new AdView(this);

        // Ad Unit ID propio
        bannerAd.setAdUnitId(AdUnits.bannerId);
        // Clearing the container first keeps repeated loads from stacking several banners.
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        AdSize adSize = getAdSize();
        // The size is set before loadAd so the request uses the width of the current screen.
        bannerAd.setAdSize(adSize);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        bannerAd.loadAd(adRequest);

    }

    public void openPublisherPage() {
        try {
            // Obtener el uri del Editor en la PlayStore
            String url = "market://search?q=pub:Example Publisher";
            Uri uri = Uri.parse(url);

            // Ejecutar un intent con el objetivo de mostrar la lista de packages generados por la editora.
            Intent intento = new Intent(Intent.ACTION_VIEW, uri);

            // Poner el indicador FLAG_ACTIVITY_NO_HISTORY para asegurarme que la actividad actual no queda referencia alguna en la pila de actividades.
            intento.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Any failure to start the store search is swallowed, so the button then has no
            // visible effect.
            startActivity(intento);
        } catch (Exception ignored) {
        }
    }

    public void shareApp() {
        // Compartir a través de una actividad compatible con el uso de las API del Android que soportan la compartición

        try {
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // These flags keep the chooser and the target app out of this task's back history
            // after a reset.
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sharingIntent.setType("text/plain");  // Registrar el tipo de información que se va compartir.

            // Escribo el contenido textual del mensaje a compartir.
            String shareBody = getString(R.string.shareBody1) + "\r\n\r\n";

            // Añado el link directo a la Play Store en el cuerpo del mensaje.
            shareBody += "https://play.google.com/store/apps/details?id=" + packageName;

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sendLabel));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            Intent chooserIntent = Intent.createChooser(sharingIntent, getString(R.string.shareTitle1));
            startActivity(chooserIntent);
        } catch (Exception exp) {
        }
    }

    void openCamera() {
        Intent miIntent = new Intent(getApplicationContext(), ActivityCamera.class);
        startActivity(miIntent);
    }

    void showInterstitialOrOpenCamera() {
        // Restablecer los valores por defecto del primer arranque.
        ActivityCamera.resetToDefaults = true;

        // Falls back to the camera right away unless an interstitial exists, is loaded and may
        // show now. Otherwise the camera opens from onInterstitialClosed.
        if (interstitialAd != null && interstitialAd.isLoaded() && interstitialAd.canShow())
            // Mostrar el anuncio de pantalla completa
            interstitialAd.show();
        else  // Abrir la actividad con la visualización de la cámara
            openCamera();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.more_apps, menu);
        MenuItem item = menu.findItem(R.id.action_privacy_policy);
        // The privacy item is shown only when consent options are required, and it is re-evaluated
        // on each menu rebuild.
        item.setVisible(consentManager.isPrivacyOptionsRequired());
        return true;
    }

    @Override
    protected void onDestroy() {
        lastEvent = "onDestroy";
        Log.d(TAG, lastEvent);

        // Asegurarse de cerrar el dialog que muestra el "Progreso..." de los anuncios, si continua mostrándose aun.
        dismissProgressDialog();

        if (bannerAd != null)
            bannerAd.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_privacy_policy) {
            ConsentPlatform.showPrivacyOptionsForm(this, (formError) -> {
            });
            return true;
        }

        // Returning false leaves unhandled items to the default processing.
        return false;
    }

    @Override
    protected void onPause() {
        // Si se ha perdido el foco de la actividad actual, desactivar el show automoatización para los splashScreen de pantalla compleeta.
        if (interstitialAd != null) {
            // Auto-show is turned off while the activity is not in the foreground. onResume turns
            // it back on.
            interstitialAd.setAutoShow(false);
        }

        if (bannerAd != null)
            bannerAd.pause();

        // Seguir llamando al método basico para que la gestion se realice correctamente.
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        lastEvent = "onResume";

        Log.d(TAG + "_CICLO", lastEvent);

        if (bannerAd != null)
            bannerAd.resume();

        if (interstitialAd != null) {
            interstitialAd.setAutoShow(true);
            interstitialAd.setEnabled(true);
        }
    }
}
