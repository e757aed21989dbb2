/*
 * Runs the unlock purchase flow: upDate or authentication starts the package's AppBillingActivity
 * with request code 0, passing the two keys read from the "gpdata" resource. activityResult then
 * reads the returned "key.phase" extra and hands the result to AuthFinished or AuthChecked, or
 * resets the wait. Each launch, and showPurchaseDialog, sets phase to waiting, and tick reports
 * true only while it stays so. On success a dialog that can only be closed with OK marks the Avg
 * activity's authentication as bought and saves it. The context must be an Avg, since these paths
 * cast it.
 */
package jp.garrerix.sorceryjokers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class TAuthentication {
    /**
     * Assigned either PhaseWait, while a purchase dialog or billing activity is pending, or
     * PhaseNone once it resolves; tick reads it.
     */
    private int phase;
    Context context;
    Intent intent;
    /**
     * activityResult compares these against the "key.phase" extra of the returned intent.
     */
    public final static int UPDATE = 1;
    public final static int BUYCHECK = 2;
    public final static int CANCEL = 3;
    private final static int PhaseNone         = 0;
    private final static int PhaseWait         = 1;
    private final static int PhaseCloseWait    = 2;
    private final static int PhaseCancel       = 3;



    TAuthentication( Context context ) {
        this.context = context;
    }



    //AppBillingActivityを呼び出し
    public void upDate() {
        List<String> strs;

        // Set before launching so tick keeps returning true until activityResult or a dialog
        // button resets it.
        phase = PhaseWait;

        strs = ((Avg)context).tstorage.getResourceEncText("gpdata");//AppkeyとUserkeyが列挙されているテキストファイル
        if ( strs == null ) {
            strs = new ArrayList<> ();
            strs.add("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
            strs.add("test_unlock");
        }
            intent = new Intent();
            String ClassName = context.getPackageName() + ".AppBillingActivity";
            intent.setClassName(context.getPackageName(), ClassName);
            // "update" is the only difference from the intent that authentication builds, which
            // sends "check".
            intent.putExtra("Auth", "update");
            intent.putExtra("PublicKey", strs.get(0));
            intent.putExtra("LicenseKey", strs.get(1));
        ((Avg) context).startActivityForResult(intent, 0);
    }



    public void authentication() {
        List<String> strs;

        phase = PhaseWait;

        strs = ((Avg)context).tstorage.getResourceEncText("gpdata");//AppkeyとUserkeyが列挙されているテキストファイル
        if( strs == null ) {
            strs = new ArrayList<> ();
            strs.add("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
            strs.add("test_unlock");
        }
        intent = new Intent();
        String ClassName = context.getPackageName() + ".AppBillingActivity";
        intent.setClassName(context.getPackageName(), ClassName);
        // Same launch as upDate except the "check" mode; the result comes back through
        // activityResult with request code 0.
        intent.putExtra("Auth", "check");
        intent.putExtra("PublicKey", strs.get(0));
        intent.putExtra("LicenseKey", strs.get(1));
        ((Avg)context).startActivityForResult(intent, 0);
    }




    /**
     * Acts only when ret is true; a false result changes nothing here.
     */
    public void AuthFinished( boolean ret ){
        if (ret) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            builder.setMessage("ロック解除しました(アップデート）");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK ボタンクリック処理
                    ((Avg) context).authentication.bought = true;
                    ((Avg) context).authentication.save();
                    // The title menu's site button is hidden only when Avg reports phase 6.
                    if(((Avg) context).getPhase() == 6) {
                        ((Avg) context).ttitlemenu.siteButtonhide();
                    }
                    phase = PhaseNone;
                    // The download starts, with true passed, unless getDownloadedFiles already
                    // returns 2.
                    if ( ((Avg)context).globaldata.environment.getDownloadedFiles() != 2  ) {
                        ((Avg) context).tDownloadFiles2.start(true);
                    }
                    dialog.dismiss();
                }
            });

            // The dialog closes only through OK, which is where bought is set and saved and phase
            // is reset.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    public void AuthChecked( boolean ret ){
            // Unlike AuthFinished, success always hides the site button and starts no download,
            // and a false result still resets phase.
            if (ret) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);

            builder.setMessage("ロック解除しました(チェック処理)");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK ボタンクリック処理
                    ((Avg) context).authentication.bought = true;
                    ((Avg) context).authentication.save();
                    ((Avg) context).ttitlemenu.siteButtonhide();
                    phase = PhaseNone;
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();

            } else {
                phase = PhaseNone;
            }
    }




    /**
     * While this dialog is open tick returns true; closing or cancelling resets phase, and the
     * upgrade button calls upDate, which keeps it waiting.
     */
    public void showPurchaseDialog() {
        phase = PhaseWait;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(((Avg)context).getString(R.string.app_name));
        builder.setMessage("シナリオロック解除キーを購入すると、本編をすべてプレイできる製品版へアップグレードされます。");
        builder.setNeutralButton("アップグレードする", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // If no activity can be started, the exception is caught and ignored, and
                    // phase stays PhaseWait.
                    upDate();
                } catch (ActivityNotFoundException e) {

                }
            }
        });
        builder.setNegativeButton(R.string.purchase_dialog_close,
                new DialogInterface.OnClickListener() {
                    // キャンセルボタンクリック処理
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        phase = PhaseNone;
                    }
                });
        //Cancellistener追加
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                phase = PhaseNone;
            }

        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Logs the current phase on each call; returns true only during PhaseWait.
     */
    public boolean tick() {
        if ( phase != PhaseWait ) {
            LogUtil.log("phase="+String.valueOf(phase));
            return false;
        } else {
            LogUtil.log("phase="+"PhaseWait");
        }

        return true;
    }



    public void activityResult( int requestCode, int resultCode, Intent intent) {
        boolean ret;
        intent.getExtras();
        LogUtil.log("Tauthentication=activityResult");

        // Both upDate and authentication launch with request code 0, so only those results are
        // handled.
        if (requestCode == 0) {
            // リクエストコード0でアクティビティから戻ってきた場合に限る。
            ret = intent.getBooleanExtra("key.BooleanData", false);//初期は失敗しているので
            switch (intent.getIntExtra("key.phase", BUYCHECK)) {
                case UPDATE:
                    AuthFinished(ret);
                    break;
                case BUYCHECK:
                    AuthChecked(ret);
                    break;
                case CANCEL:
                    phase = PhaseNone;
                    break;
            }
        }
    }





}
