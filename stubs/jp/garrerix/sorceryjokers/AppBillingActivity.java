package jp.garrerix.sorceryjokers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the billing service's activity that TAuthentication starts: it answers at once,
 * unpaid unless a test has called setPaid. A purchase ("Auth" update) not paid answers CANCEL; a
 * check answers whether the copy is paid for.
 */
public class AppBillingActivity extends Activity {
    private static boolean paid;

    /**
     * For tests only.
     */
    static void setPaid(boolean paidFor) {
        paid = paidFor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean update = "update".equals(getIntent().getStringExtra("Auth"));
        Intent result = new Intent();
        result.putExtra("key.BooleanData", paid);
        result.putExtra("key.phase", update ? (paid ? TAuthentication.UPDATE : TAuthentication.CANCEL) : TAuthentication.BUYCHECK);
        setResult(RESULT_OK, result);
        finish();
    }
}
