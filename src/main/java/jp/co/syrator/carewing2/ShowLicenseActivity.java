/*
 * Lists third-party libraries, read from the bundled asset third_party_license.json, in a
 * RecyclerView, and on a tap shows a dialog with the library name and its urlLicense text.
 * onCreate sets the layout and calls setUpView. setUpView parses the asset's third_party array
 * into LicenseModel items, hands them to LicenseAdapter and registers the tap handler. The
 * toolbar's up button finishes the screen.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowLicenseActivity extends CommonFragmentActivity {
    RecyclerView rcvLicense;
    LicenseAdapter licenseAdapter;
    /**
     * Filled once in setUpView and then submitted to the adapter.
     */
    ArrayList<LicenseModel> licenseModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_license);
        setUpView();
    }

    //json assetファイルを読み込み
    public String loadJSONFromAsset() {
        String json = null;
        try {
            // Returns the whole asset decoded as UTF-8, or null when it can't be opened or read.
            InputStream is = getAssets().open("third_party_license.json");

            // The buffer is sized by available() and filled with a single read call.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    private void setUpView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_show_license);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("ライセンス情報");//タイトルを設定する

        rcvLicense = (RecyclerView) findViewById(R.id.rcv_license_code);

        licenseModels = new ArrayList<>();

        try {
            // Expects an object with a third_party array whose elements each have nameLib and
            // urlLicense strings. A missing key makes getString throw JSONException, which ends
            // parsing but keeps the items added so far.
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            JSONArray m_jArry = obj.getJSONArray("third_party");

            //ライブラリを順に追加
            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                final String nameLib = jo_inside.getString("nameLib");
                final String urlLicense = jo_inside.getString("urlLicense");

                LicenseModel licenseModel = new LicenseModel(nameLib, urlLicense);
                licenseModels.add(licenseModel);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        licenseAdapter = new LicenseAdapter();
        // The adapter receives the list built above; the list is empty when the asset has no
        // usable entries.
        licenseAdapter.submitList(licenseModels);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rcvLicense.setLayoutManager(layoutManager);
        rcvLicense.setItemAnimator(new DefaultItemAnimator());
        rcvLicense.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rcvLicense.setAdapter(licenseAdapter);

        // A tap opens the detail dialog only when urlLicense holds something besides whitespace.
        licenseAdapter.setOnClickThirdParty(new IOnClickThirdParty() {
            @Override
            public void onClickThirdParty(LicenseModel licenseModel) {
                // 表示するものがある場合のみ
                if (!licenseModel.urlLicense.trim().isEmpty()){
                    showDialogWhenClickLib(licenseModel);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow finishes the screen; the event is still passed on to super
            // afterwards.
            case android.R.id.home:

                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    //ライセンス押下時、詳細のライセンスを表示するダイアログ
    private void showDialogWhenClickLib(LicenseModel model){
        final Dialog licenseDialog = new Dialog(this);
        licenseDialog.setContentView(R.layout.dialog_license);

        Window window = licenseDialog.getWindow();
        // The dialog spans the screen width, sizes its height to its content and is centred.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        final TextView textLibName = licenseDialog.findViewById(R.id.textLibName);
        final TextView textLicenseLib = licenseDialog.findViewById(R.id.textLicenseLib);
        final ImageView txtClose = licenseDialog.findViewById(R.id.txtClose);

        // The name gets a leading dash, and the urlLicense text is shown as it is in the second
        // view.
        textLibName.setText( " - " +model.nameLib);
        textLicenseLib.setText(model.urlLicense);


        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close image cancels the dialog, the only handler that closes it from inside.
                licenseDialog.cancel();
            }
        });

        licenseDialog.show();
    }

}
