/*
 * Confirms the end of a care service visit and sends it to the server. onCreate takes the
 * connection id from the intent, loads that connection's record, shows the service times and a
 * summary built from the recorded items, vitals, notes and photos, and sets up buttons for the
 * isOrix layout or the isSmaCARE print path. The sign button starts the tag reader activity, and
 * onActivityResult hands the read card id to AsyncResultRoutine4ConfirmAct, which classifies the
 * card in the background and then shows a dialog or calls SendDataToServer. SendDataToServer marks
 * the service as needing sync (in continuous mode, every chained service too), commits the record
 * and starts AsyncSendConfirmDataToServ, whose handlers print or finish. Static change_time_*
 * fields keep edited print times between instances until a different service id is shown.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialogs are requested by id through sendMessage, built in createDialog for the two custom ids,
 * and answered in onDialogClicked. Activity results come back by request code in onActivityResult.
 */
public class ConfirmActivity extends CommonFragmentActivity
{
    private static final String TAG = "ConfirmActivity";
    
    /**
     * Card classes produced by AsyncResultRoutine4ConfirmAct.doInBackground and GetCardClass.
     * cc_unknown and cc_unuse both end in a reread dialog, cc_helper asks whether to finish
     * without a user tag, and cc_user or cc_hospital can lead to sending.
     */
    private final int cc_unknown = 0;
    private final int cc_unuse = 1;
    private final int cc_user = 2;
    private final int cc_helper = 3;
    private final int cc_hospital = 4;
    /**
     * Printer numbers compared with AppCommon.SettingPrinterNumber in PrintStartForMobilePrinter.
     * Elsewhere, number 0 hides the print button and number 4 enables the signature, service
     * change and time buttons of the isOrix layout.
     */
    private static final int USE_PRINTER_PT200_ACTIVITY = 2;
    private static final int USE_PRINTER_VP208_ACTIVITY = 6;

    /**
     * Request codes for startActivityForResult. On return, INTENT_Print_and_end makes this
     * activity finish with RESULT_OK. INTENT_PrintActivity and INTENT_OptionActivity cause nothing
     * further beyond the common time refresh at the end of onActivityResult.
     */
    private static final int INTENT_RFIDActivity = 1;
    private static final int INTENT_PrintActivity = 2;
    private static final int INTENT_Print_and_end = 3;
    private static final int INTENT_OptionActivity = 4;
    private static final int INTENT_SignatureActivity = 5;
    private static final int INTENT_ChangeServiceActivity = 6;
    
    /**
     * Dialog ids given to sendMessage. onDialogClicked switches on them to act on the pressed
     * button, and createDialog builds the fragments for DIALOG_SingleChoice and DIALOG_Correct.
     */
    private static final int DIALOG_Reread = 1;
    private static final int DIALOG_Correct = 2;
    private static final int DIALOG_Resign = 3;
    private static final int DIALOG_SingleChoice = 4;
    private static final int DIALOG_ContinuService = 5;
    private static final int DIALOG_ContinuServiceRecMode  = 6;
    private static final int DIALOG_TimeDiffToServerErr  = 7;

    /**
     * Extra key holding the connection index. onCreate reads it, and PrintStart and the
     * continue-service result pass it on.
     */
    public static final String EXTRA_CONN_ID = "connectid";
    
    /**
     * These are static, so the edited print times outlive this activity instance. They hold the
     * Editable objects taken from ChangeTimeDialog's fields. ChangeServiceTimefirst_func clears
     * them when a different service id is confirmed. change_time_flg is true while the edited
     * times differ from the planned ones; the times are then shown in red and added to the printer
     * intent.
     */
    public static Editable change_time_start_Hour = null;
    public static Editable change_time_start_minute = null;
    public static Editable change_time_end_Hour = null;
    public static Editable change_time_end_minute = null;
    public static Boolean change_time_flg = false;
    /**
     * Service id that the static edited times belong to, compared in ChangeServiceTimefirst_func.
     */
    private static String this_id = null;


    /**
     * isOrix is set once in onCreate and picks the confirmorix layout, the printer menu, planned
     * rather than real times, and the printer index list in createDialog.
     */
    boolean isOrix;
    /**
     * Set when SignatureActivity returns RESULT_OK; after that, the signature button asks before
     * signing again.
     */
    boolean isSignature;

    
    /**
     * mConnId selects the record and connection info. card_id is the last card read by the reader
     * activity.
     */
    int mConnId = 0;
    private String card_id = null;
    /**
     * Decides whether the sender's completion handlers print before finishing. It is set only
     * after a user id is resolved and a printer (non-zero number) is selected.
     */
    private boolean printFlag;

    /**
     * Cached record for mConnId. The async classifier receives the same object.
     */
    UserDataBase currentRecord;
    private MyProgressDialogFragment progressDialog;
    

    
    /**
     * Kept so onDestroy can dismiss the running sender's progress dialog.
     */
    AsyncSendConfirmDataToServ task;

    
    Handler handler;

    /**
     * While Time_edit_flg is false, refreshContents redraws the planned times and kigou in the
     * isOrix layout. Print_time_edit_switch comes from isSupportPrintChangeTime and decides
     * whether the time edit button may be shown.
     */
    private boolean Time_edit_flg = false;
    private boolean Print_time_edit_switch = false;

    /**
     * mCoPerson is the co-worker text shown in the editable field and sent to the printer.
     * mCo2Person collects the "+"-prefixed names while the list is built.
     */
    private String mCoPerson = "";
    private String mCo2Person = "";
    /**
     * mContinuMode comes from the "SetContinuMode" extra: the confirmation then covers a chain of
     * services starting at continu_start_sid.
     */
    private boolean mContinuMode = false;
    /**
     * Next key to use in continuServiceIds. SendDataToServer advances it and it is not reset here.
     */
    private int index = 0;
    /**
     * Stored as endNoTag (1 or 0) on each service that SendDataToServer marks.
     */
    private boolean mEndOfTagKind = false;
    /**
     * Read once in onCreate from a per-connection preference, and only when isSmaCARE.
     */
    private boolean mContinueServiceRecMode = false;
    

    /**
     * Loads the record only on first use and stores it in the connection info, so other code that
     * reads that connection sees the same object.
     */
    @Override
    UserDataBase getCurrentRecord(int connId) {
        if (currentRecord == null) {
            currentRecord = AppCommon.getCurrentRecord(this, mConnId);
            AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
        }
        
        return currentRecord;
    }

	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

        final Intent intent = this.getIntent();
        // Falls back to connection 0 when the extra is missing.
        mConnId = intent.getIntExtra( EXTRA_CONN_ID, 0 ); 
        mContinuMode = intent.getBooleanExtra("SetContinuMode", false);
        
        // Per-connection key, e.g. connection 2 gives "continuServiceRecSW_2". The preference is
        // consulted only when isSmaCARE is true, because of the short-circuit.
        String keyStr = "continuServiceRecSW_" + String.valueOf(mConnId);
        mContinueServiceRecMode = AppCommon.isSmaCARE() && AppCommon.getPrefData(keyStr, false);
        
        // Later lines dereference currentRecord without a check, so a record must exist for
        // mConnId.
        currentRecord = AppCommon.getCurrentRecord(mConnId);
        final Date rEndTime = currentRecord.service != null ? currentRecord.service.r_end_time : null;

        // A positive value is a stored real start time in epoch milliseconds. It fills a start
        // time only where none is set yet. In continuous mode the target is the chain's first
        // service (continu_start_sid); otherwise it is the current service.
        long lVal = AppCommon.getRealStartTimeOfNormalService(getApplicationContext(), mConnId);
        if (lVal > 0) {
            if (currentRecord != null && currentRecord.service != null) {
                if (mContinuMode){
                    UserDataBase.ServiceData targetService = currentRecord.serviceDict.get(currentRecord.service.continu_start_sid);
                    if (targetService != null && targetService.r_start_time == null) {
                        targetService.r_start_time = new Date(lVal);
                    }
                } else {
                    if (currentRecord.service.r_start_time == null) {
                        currentRecord.service.r_start_time = new Date(lVal);
                    }
                }

            }
        }




	    
        // The assignment inside the condition sets the isOrix field. ChangeServiceTimefirst_func
        // must run before ChangePrintButtonDisplay below, because it sets Print_time_edit_switch
        // and resets stale edited times.
        if (isOrix = AppCommon.isOrix(mConnId)) {
            setContentView( R.layout.confirmorix );
            ChangeServiceTimefirst_func();
        } else {
            setContentView( R.layout.confirm );
        }


        final Toolbar toolBar = (Toolbar) findViewById( R.id.include1 );
        
        // Same menu choice as onCreateOptionsMenu, applied to the toolbar that the layout
        // includes.
        if (isOrix || AppCommon.isSmaCARE()) {
            toolBar.inflateMenu( R.menu.printer );
        }
        else {
            toolBar.inflateMenu( R.menu.confirm );
        }
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = true;
                switch (item.getItemId()) {
                case R.id.itemPrint:
                    // Printing is only started when a printer is selected; number 0 means none.
                    if (AppCommon.SettingPrinterNumber != 0) {
                        PrintStart( mConnId, INTENT_PrintActivity );
                    }
                    break;
                case R.id.itemPrinterSetting:
                    MyLog.out( ConfirmActivity.this , "印刷設定メニュー" );
                    showSingleChoiceDialog();
                    break;
                default:
                    ret = false;
                    break;
                }
                return ret;
            }
        });


        setupHelperInfo(currentRecord);


        setupUserInfo(currentRecord);


        // A new instance always starts unsigned.
        isSignature = false;
        String buff = "";
        String tmp = "";
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // The isOrix layout shows planned times; the others show real times. In continuous mode
        // the start is the chain's first service's real start and the end is the current service's
        // real end, e.g. a first service started at 09:00 and a current one ended at 11:00 show
        // 09:00 and 11:00.
        if (isOrix) {
            tmp = sdf.format(currentRecord.service.start_time);
            ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
            tmp = sdf.format(currentRecord.service.end_time);
            ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);

            ChangePrintButtonDisplay();
        } else {
            if (mContinuMode) {
                tmp = sdf.format(currentRecord.serviceDict.get(currentRecord.service.continu_start_sid).r_start_time);
                ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
                tmp = sdf.format(currentRecord.service.r_end_time);
                ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);
            } else {
                tmp = sdf.format(currentRecord.service.r_start_time);
                ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
                tmp = sdf.format(currentRecord.service.r_end_time);
                ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);
            }
        }

        // Continuous mode lists every service of the chain in one text; otherwise only the current
        // service is listed.
        if (mContinuMode) {
            tmp = ContinuServMakeConfirmText();
            ((TextView) findViewById( R.id.confirmContentsText )).setText( tmp );
        } else {
            tmp = MakeConfirmText();
            ((TextView) findViewById( R.id.confirmContentsText )).setText( tmp );
        }



        ((Button) findViewById( R.id.signButton )).setOnClickListener( new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                MyLog.out( ConfirmActivity.this, ((Button)v).getText() + "ボタン" );

                // In continuous mode, diffServiceTime is true when the current service ended at or
                // before its planned start. A dialog then lets the helper go back or complete
                // anyway. Every other case goes straight to the tag reader.
                if (mContinuMode){
                    if (diffServiceTime()){
                        String service_id = currentRecord.service_id;
                        showContinuServiceDialog(service_id);
                    } else {
                        ReaderStart();
                    }
                } else {
                    ReaderStart();
                }
            }
        } );

        // The rest of this block runs only for the isOrix layout: service name, notes, print,
        // signature and service change buttons, and co-worker fields.
        if (isOrix) {
            buff = currentRecord.service.kigou;
            ((TextView) findViewById(R.id.textView7)).setText(buff);

            // A null note text is shown as empty.
            buff = AppCommon.getPrintTokki( currentRecord );
            if (buff == null) {
                buff = "";
            }
            ((TextView) findViewById( R.id.tokkiTextView )).setText( buff );

            {
                Button button = (Button) findViewById( R.id.printButton );
                if (null != button) {
                    button.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrintStart( mConnId, INTENT_PrintActivity );
                        }
                    } );

                    // The print button is hidden while no printer is selected.
                    if(AppCommon.SettingPrinterNumber == 0){
                        button.setVisibility(View.GONE);
                    }
                }
            }

            {
                Button button = (Button) findViewById( R.id.signatureButton );
                if (null != button) {
                    button.setOnClickListener( new View.OnClickListener() { 
                        @Override
                        public void onClick(View v) {                 
                            if (isSignature) {
                                showResignDialog();
                            }
                            else {
                                startSignatureActivity();
                            }
                        }
                    } );

                    // Signing is offered only with printer number 4; showButtons applies the same
                    // rule after the printer changes.
                    if(AppCommon.SettingPrinterNumber != 4){
                        button.setVisibility(View.GONE);
                    }
                }
            }

            ((TextView) findViewById( R.id.mainHelperTextView )).setText( currentRecord.kaigosya.name );
            // The co-worker fields appear only when the service has at least one co-worker.
            if (null != currentRecord.service.co_person && 0 < currentRecord.service.co_person.size()) {


                mCoPerson = "";
                mCo2Person = "";
                // Names starting with "+" are shown in parentheses after the other co-workers
                for (int i = 0; i < currentRecord.service.co_person.size(); i ++) {
                    buff = currentRecord.service.co_person.get( i );
                    if (buff.startsWith( "+" )) {
                        if (0 < mCo2Person.length()) {
                            mCo2Person += "、";
                        }
                        mCo2Person += "(" + buff.substring( 1 ) + ")";
                    }
                    else {
                        if (0 < mCoPerson.length()) {
                            mCoPerson += "、";
                        }
                        mCoPerson += buff;
                    }
                }
                // Joins both groups. For example, co_person ["A", "+B", "C"] gives mCoPerson "A、C"
                // and mCo2Person "(B)", and these lines produce "A、C、(B)".
                mCoPerson += (0 < mCoPerson.length() && 0 < mCo2Person.length()) ? "、" : "";
                mCoPerson += mCo2Person;
                mCo2Person = "";

                // The back layout is focusable, so moving focus to it takes focus away from the
                // edit field.
                final View dl = findViewById( R.id.backLayout );
                findViewById( R.id.subHelperHeadTextView ).setVisibility( View.VISIBLE );
                dl.setVisibility( View.VISIBLE );
                final EditText et = (EditText) findViewById( R.id.subHelperEditText );
                et.setVisibility( View.VISIBLE );
                et.setText( mCoPerson );
                // On Done, the keyboard is hidden and focus moves to the back layout; returning
                // true consumes the action.
                et.setOnEditorActionListener( new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager ipm = (InputMethodManager) ConfirmActivity.this.getSystemService( Service.INPUT_METHOD_SERVICE );
                            ipm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                            dl.requestFocus();
                            return true;    
                        }
                        return false;
                    }
                } );
                // When the field loses focus, focus goes to the back layout rather than to another
                // field.
                et.setOnFocusChangeListener( new View.OnFocusChangeListener() { 
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) dl.requestFocus();   
                    }
                } );
                // Keeps mCoPerson in step with each edit, so PrintStart sends the edited co-worker
                // text.
                et.addTextChangedListener( new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {}
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mCoPerson = s.toString();

                    }
                } );


                if (0 < mCo2Person.length()) {
                    final View dl2 = findViewById( R.id.backLayout2 );
                    dl2.setVisibility( View.VISIBLE );
                    // Text in the second field is copied to mCo2Person only when Done is pressed.
                    final EditText et2 = (EditText) findViewById( R.id.subHelper2EditText );
                    et2.setText( mCo2Person );
                    et2.setOnEditorActionListener( new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                mCo2Person = et2.getText().toString();
                                InputMethodManager ipm = (InputMethodManager) ConfirmActivity.this.getSystemService( Service.INPUT_METHOD_SERVICE );
                                ipm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                                dl2.requestFocus();
                                return true;    
                            }
                            return false;
                        }
                    } );
                    et2.setOnFocusChangeListener( new View.OnFocusChangeListener() { 
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) dl2.requestFocus();   
                        }
                    } );
                }

            }


            // The service change button is wired only when the record has a service name list, and
            // it is visible only with printer number 4.
            if (null != currentRecord.serviceNameList)
            {
                Button button = (Button) findViewById( R.id.serviceChangebutton );
                button.setOnClickListener( new View.OnClickListener() { 
                    @Override
                    public void onClick(View v) {                   
                        startChangeServiceActivity();
                    }
                } );

                if(AppCommon.SettingPrinterNumber != 4){
                    button.setVisibility(View.GONE);
                }

            }
        }

        // For isSmaCARE the print button goes through PrintStartForMobilePrinter. A view keeps
        // only its last click listener, so this replaces any listener set in the isOrix block.
        if (AppCommon.isSmaCARE()) {
            Button button = (Button) findViewById( R.id.printButton );
            if (null != button) {
                button.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrintStartForMobilePrinter();
                    }
                } );

                if(AppCommon.SettingPrinterNumber == 0){
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                }
            }
        }

        LogOutTokkiInputCount( currentRecord, this );
    }

    /**
     * Below Android 11 (API R) the format file is not checked, so printing always starts directly.
     * From API R on, printer numbers 2 and 6 need the format file first.
     */
    private void PrintStartForMobilePrinter(){
        boolean isTagetSDKForPrintedment = false;

        int printMode = AppCommon.SettingPrinterNumber;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            isTagetSDKForPrintedment = ! checkSmaPriFormatFileExist(false);
        }

        // Without the print format file, let the user pick it before printing
        if (isTagetSDKForPrintedment && (printMode == USE_PRINTER_PT200_ACTIVITY || printMode == USE_PRINTER_VP208_ACTIVITY)) {
            openableDocumentFile(mConnId);
        } else {
            PrintStart( mConnId, INTENT_PrintActivity );
        }
    }

    // Returns the pending service of the same user that starts within 2 minutes of the given service's end
    private String getNextServiceById(String sid) {
        String nextServiceId = null;
        // Finds the next service in the chain. sid must be a key of serviceDict; its planned end
        // is the time that the next service's start is compared with.
        Date checkBaseTime = currentRecord.serviceDict.get(sid).end_time;
        if (checkBaseTime == null) {
            nextServiceId = null;
        } else {
            // The difference is in whole minutes (integer division) and taken as an absolute
            // value, so a start up to 1 minute 59 seconds before or after the end matches. For
            // example, an end of 10:00:00 and a start of 10:01:59 give 1 and match, while 10:02:00
            // gives 2 and does not.
            int range = 2;
            for (Map.Entry<String, UserDataBase.ServiceData> item : currentRecord.serviceDict.entrySet()) {
                String key = item.getKey();
                UserDataBase.ServiceData tmpServiceData = item.getValue();
                // Candidates must belong to the same user, have a start time, and be neither
                // complete nor canceled. A cancel-sync service with a non-empty bikou stays a
                // candidate only when the backup copy shows it cancel-synced with an empty bikou.
                if (tmpServiceData.start_time != null &&
                        tmpServiceData.riyousya_id == currentRecord.riyousya_id &&
                        ! tmpServiceData.IsComplete() &&
                        tmpServiceData.status != UserDataBase.ServiceData.state_canceled &&
                        !((tmpServiceData.status == UserDataBase.ServiceData.state_cancelsync) &&
                                !tmpServiceData.bikou.isEmpty() && !checkIfServiceCancelWithFirstReason(key))) {
                    long mdiff = Math.abs((checkBaseTime.getTime() - tmpServiceData.start_time.getTime())/(1000*60));
                    if (mdiff < range) {
                        // Services not assigned to this helper, the chain start and sid itself are
                        // skipped. The first match in serviceDict's iteration order is returned.
                        if (!detectOtherServiceId(currentRecord, key) &&
                                !key.equals(currentRecord.service.continu_start_sid) && !key.equals(sid)) {
                            nextServiceId = key;
                            break;
                        }
                    }
                }
            }
        }
        return nextServiceId;
    }

    /**
     * Reads the temporary backup record of this connection from storage on every call. It returns
     * true only when the backup holds sid with status cancelsync and an empty bikou.
     */
    private boolean checkIfServiceCancelWithFirstReason(String sid) {
        UserDataBase tmpCurrentRecord = (UserDataBase) UserDataBase.LoadObject( this, AppCommon.getTempBackUpFileName( mConnId ) );
        if (tmpCurrentRecord != null) {
            UserDataBase.ServiceData tmpService = tmpCurrentRecord.serviceDict.get(sid);
            if (tmpService != null) {
                if (tmpService.status == UserDataBase.ServiceData.state_cancelsync && tmpService.bikou.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    // True when the service id is not in the list of services assigned to this helper
    private boolean detectOtherServiceId(UserDataBase record, String sid) {
        // When idListForMe is null, no service counts as belonging to another helper.
        return record.idListForMe != null && record.idListForMe.indexOf(sid) == -1;
    }

    /**
     * True when the real end is at or before the planned start, e.g. planned start 10:00 and real
     * end 09:55 give a difference ≤ 0.
     */
    private boolean diffServiceTime() {
         return (currentRecord.service.r_end_time.getTime() - currentRecord.service.start_time.getTime()) <= 0;
    }

    /**
     * Called after ChangeServiceActivity returns. In the isOrix layout it shows the new planned
     * times and kigou and copies kigou into service_print; other layouts redraw the real times.
     */
    private void refreshContents() {
        String tmp;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (isOrix) {
            if (!Time_edit_flg) {
                tmp = sdf.format(currentRecord.service.start_time);
                ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
                tmp = sdf.format(currentRecord.service.end_time);
                ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);
                ((TextView) findViewById(R.id.textView7)).setText(currentRecord.service.kigou);
                currentRecord.service.service_print = currentRecord.service.kigou;
            }
        }
        else {
            tmp = sdf.format(currentRecord.service.r_start_time);
            ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
            tmp = sdf.format(currentRecord.service.r_end_time);
            ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);
        }
    }
    
	/**
	 * Sends the planned times, the kigou and the real times. The chosen values come back in
	 * onActivityResult under INTENT_ChangeServiceActivity.
	 */
	private void startChangeServiceActivity() {

		Intent intent = new Intent();
        ChangeServiceActivity.setArgs( intent
                , mConnId
                , currentRecord.service.start_time
                , currentRecord.service.end_time
                , currentRecord.service.kigou );
        ChangeServiceActivity.setRealTime( intent
                , currentRecord.service.r_start_time
                , currentRecord.service.r_end_time );

		intent.setClass( ConfirmActivity.this, ChangeServiceActivity.class );
		startActivityForResult( intent,this.INTENT_ChangeServiceActivity );
	}
	
	/**
	 * RESULT_OK from the signature screen sets isSignature in onActivityResult.
	 */
	private void startSignatureActivity() {

	    Intent intent = new Intent();
        
		intent.setClass( ConfirmActivity.this, SignatureActivity.class );
        startActivityForResult( intent, INTENT_SignatureActivity );

	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d( TAG, "onSaveInstanceState()" );
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Dismisses the progress dialog of a sender task that is still running, then drops the record
     * so the destroyed activity no longer holds it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( task != null ){
            task.dismissCancellableProgressDialog();
        }
        progressDialog = null;
        currentRecord = null;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult( request, result, data );

        // The reader returns the card id in "CardID". Classification may contact the server, so it
        // runs in an AsyncTask and its outcome continues in onPostExecute.
        if (INTENT_RFIDActivity == request) {
            
            if (Activity.RESULT_OK == result) {
                card_id = data.getStringExtra( "CardID" );
                MyLog.out( this, "TAG：" + card_id );


                new AsyncResultRoutine4ConfirmAct( this.currentRecord ).execute( new String[] { card_id } );
            }
            else {
                MyLog.out( this, AppCommon.getRFIDActivity( this ).getSimpleName() + ":CANCELLED" );
            }
        }

        {
            // This switch runs for every request, including the reader's, which has no case here.
            switch (request) {
            case INTENT_PrintActivity:
            	break;
            case INTENT_Print_and_end:
                setResult( RESULT_OK );
                finish();
                break;
            case INTENT_SignatureActivity:
                if( result == Activity.RESULT_OK ){
                    isSignature = true;
                }
                break;
            case INTENT_ChangeServiceActivity:
                if( result == Activity.RESULT_OK ){
                    // The *_back fields are filled only the first time, so after repeated changes
                    // they still hold the original planned values.
                    if (currentRecord.service.start_back == null) {
                        currentRecord.service.start_back = currentRecord.service.start_time;
                    }
                    if (currentRecord.service.end_back == null) {
                        currentRecord.service.end_back = currentRecord.service.end_time;
                    }
                    if (currentRecord.service.kigou_back == null) {
                        currentRecord.service.kigou_back = currentRecord.service.kigou;
                    }

                    currentRecord.service.start_time = ChangeServiceActivity.getStartTime( data );
                    currentRecord.service.end_time = ChangeServiceActivity.getEndTime( data );
                    currentRecord.service.service_print = ChangeServiceActivity.getServiceName( data );
                    // Only the part before the first "/" is replaced, so kigou "A/B/C" with new
                    // name "X" becomes "X/B/C". Without a "/", or when the name (unchanged) still
                    // holds its "/", the whole kigou is replaced.
                    String part[] = currentRecord.service.kigou.split( "/", 2 );
                    if (1 < part.length && !ChangeServiceActivity.getServiceName( data ).contains( "/" )) {
                        currentRecord.service.kigou = ChangeServiceActivity.getServiceName( data ) + "/" + part[1]; 
                    }
                    else {
                        currentRecord.service.kigou = ChangeServiceActivity.getServiceName( data );
                    }
                    // Persists the new times and name before the display is refreshed.
                    currentRecord.Commit( this );

                    refreshContents();

                }
                break;
            case INTENT_OptionActivity:
                break;
            }
        }
        // Runs after every result. It re-checks whether the edited print times still differ from
        // the planned times, which a service change may have moved.
        ServiceChangeForTimeChange_func();
    }

    
    /**
     * The count of endings without a user tag, stored on the service and sent with it.
     */
    private void setNoTagCount(int noTagCount) {
        currentRecord.service.noTag = noTagCount;
    }

    private void setKaigosyaEnd(boolean isEnd) {
        mEndOfTagKind = isEnd;
    }
    
    /**
     * The reader activity class comes from AppCommon.getRFIDActivity. "expect" carries the user's
     * card id, which is read through getCurrentRecord so the record is loaded if needed.
     */
    private void ReaderStart() {
        Intent intent = new Intent();
        intent.putExtra( "layout", R.layout.user_tag_read );
        intent.putExtra( "type", NFCActivity.MyTag.TYPE_RIYOUSYA );
        intent.putExtra( "expect", getCurrentRecord(mConnId).riyousya.card_id );
        intent.setClass( this, AppCommon.getRFIDActivity( this ) );
        startActivityForResult( intent, INTENT_RFIDActivity );
    }
    
    
    /**
     * Line breaks in the co-worker text are sent as a literal backslash followed by n, so "A\nB"
     * becomes six characters. Edited times are added only while change_time_flg is true. Without a
     * printer activity class, a toast is shown and nothing starts.
     */
    private void PrintStart( int id, int intentID ) {
        Intent intent = new Intent();
        
        intent.putExtra( EXTRA_CONN_ID, id );
        intent.putExtra( "service_id", currentRecord.service_id );
        intent.putExtra( "co_person", mCoPerson.replace( "\n", "\\n" ) );

        ChangePrint(change_time_flg, intent);

        if (null != AppCommon.getPrinterActivity()) {
			intent.setClass( this, AppCommon.getPrinterActivity() );
			startActivityForResult( intent, intentID );
        }
        else {
            Toast.makeText( this, getString(R.string.cannotDetectPrinterClass), Toast.LENGTH_SHORT ).show();
        }
        

    }
    
    /**
     * Must agree with the toolbar menu chosen in onCreate, since both offer the same items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu( menu );
        if (isOrix || AppCommon.isSmaCARE()) {
            getMenuInflater().inflate( R.menu.printer, menu );
        }
        else {
            getMenuInflater().inflate( R.menu.confirm, menu );
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.itemPrint:
            if (AppCommon.SettingPrinterNumber != 0) {
                PrintStart( mConnId, INTENT_PrintActivity );
            }
            break;
        case R.id.itemPrinterSetting:
            MyLog.out( this, "印刷設定メニュー" );
            showSingleChoiceDialog();
            break;
        default:
            ret = super.onOptionsItemSelected( item );
            break;
        }
        return ret;
    };
    

    
    /**
     * Re-applies visibility after the printer choice changes. The signature and service change
     * buttons require number 4; the time button also requires Print_time_edit_switch.
     */
    private void showButtons() {
        findViewById(R.id.printButton).setVisibility( 0 == AppCommon.SettingPrinterNumber ? View.GONE : View.VISIBLE );
        
        if (isOrix) {
            findViewById(R.id.signatureButton).setVisibility( AppCommon.SettingPrinterNumber == 4 ? View.VISIBLE : View.GONE );
            findViewById(R.id.serviceChangebutton).setVisibility( AppCommon.SettingPrinterNumber == 4 && null != currentRecord.serviceNameList ? View.VISIBLE : View.GONE );
            if (Print_time_edit_switch) {
                findViewById(R.id.TimeButton).setVisibility( AppCommon.SettingPrinterNumber == 4 ? View.VISIBLE : View.GONE );
            }
            else {
                findViewById(R.id.TimeButton).setVisibility(View.GONE);
            }

        }
    }
    
    /**
     * Lists, one per CRLF-terminated line, the checked items, the additional items, two sets of
     * vitals, weight, the other measurements, the health choices, optional travel data, the notes
     * and photo markers. A zero value is left out. Blood pressure appears when either value is
     * non-zero. SpO2 follows the first pulse when AppCommon.isOrix() is true and follows weight
     * otherwise.
     */
    private String MakeConfirmText(){
        String contents = "";    
        String buff;

        boolean orix = AppCommon.isOrix();
        
        for(int i=0; i<currentRecord.service.sintai.length; i++) {
            long sintaiID = currentRecord.service.sintai[i].service_id;
            // Item ids without an entry under checkItemsKey are skipped.
            UserDataBase.ServiceCode code = currentRecord.getCheckItem(currentRecord.service.checkItemsKey, sintaiID);
            if (code != null) {
                contents = contents + code.name + "\r\n";
            }
        }
        
        for(int i=0; i<currentRecord.service.kasan.length; i++) {
            long kasanID = currentRecord.service.kasan[i].Kasan_id;
            UserDataBase.KasanCode code = currentRecord.getKasanCheckItem(currentRecord.service.checkKasanItemsKey, kasanID);
            if (code != null) {
                contents = contents + code.name + "\r\n";
            }
        }

        if (currentRecord.service.bloodPressureL != 0 || currentRecord.service.bloodPressureH != 0) {
            buff =  "血圧 " + currentRecord.service.bloodPressureH;
            buff +=" / " + currentRecord.service.bloodPressureL;
            buff += " mmHg\r\n";

            contents += buff;
        }
        if (0 != currentRecord.service.temperature) {
            buff =  "体温 " + currentRecord.service.temperature;
            buff += " ℃\r\n";
            contents += buff;
        }
        if (0 != currentRecord.service.pulse) {
            buff =  "脈拍 " + currentRecord.service.pulse;
            buff += " 回\r\n";
            contents += buff;
        }
        if (orix && 0 != currentRecord.service.SpO2) {
            buff =  "SpO2 " + currentRecord.service.SpO2;           
            buff += " %\r\n";
            contents += buff;
        }

        
        // Second set of measurements, shown with the same rules as the first.
        if (currentRecord.service.bloodPressureL2 != 0 || currentRecord.service.bloodPressureH2 != 0) {
            buff =  "血圧 " + currentRecord.service.bloodPressureH2;
            buff +=" / " + currentRecord.service.bloodPressureL2;
            buff += " mmHg\r\n";

            contents += buff;
        }
        if (0 != currentRecord.service.temperature2) {
            buff =  "体温 " + currentRecord.service.temperature2;
            buff += " ℃\r\n";
            contents += buff;
        }
        if (0 != currentRecord.service.pulse2) {
            buff =  "脈拍 " + currentRecord.service.pulse2;
            buff += " 回/分\r\n";
            contents += buff;
        }
        if (orix && 0 != currentRecord.service.SPO2_2) {
            buff =  "SpO2 " + currentRecord.service.SPO2_2;
            buff += " %\r\n";
            contents += buff;
        }

        if (0 != currentRecord.service.weight) {
            buff =  "体重 " + currentRecord.service.weight;
            buff += " kg\r\n";
            contents += buff;
        }
        
        if (!orix && 0 != currentRecord.service.SpO2) {
            buff =  "SpO2 " + currentRecord.service.SpO2;           
            buff += " %\r\n";
            contents += buff;
        }

        if (0 != currentRecord.service.respiratoryRate) {
            buff =  "呼吸 " + currentRecord.service.respiratoryRate;
            buff += " 回/分\r\n";
            contents += buff;
        }
        if (0 != currentRecord.service.BGL) {
            buff =  "血糖値 " + currentRecord.service.BGL;
            buff += " mg/dL\r\n";
            contents += buff;
        }
        if (0 != currentRecord.service.AOW) {
            buff =  "水分量 " + currentRecord.service.AOW;
            buff += " cc\r\n";
            contents += buff;
        }
        if (0 != currentRecord.service.HR) {
            buff =  "尿量 " + currentRecord.service.HR;
            buff += " cc\r\n";
            contents += buff;
        }

        // healthSelected[i] is 0 when nothing was chosen; otherwise it is a 1-based index into
        // that check's selections, e.g. 2 picks selections.get(1). Position i must match
        // healthCheckLists.
        if (null != currentRecord.service.healthSelected && 0 < currentRecord.service.healthSelected.length) {
            for (int i = 0; i<currentRecord.service.healthSelected.length; i ++) {
                if (0 == currentRecord.service.healthSelected[ i ])
                    continue;
                UserDataBase.HealthCheck check = currentRecord.healthCheckLists.get( i );
                buff = check.selections.get( currentRecord.service.healthSelected[ i ]-1 );
                contents += check.name + " " + buff + "\r\n";
            }
        }

        // Travel and commute lines are added only when isSOMPO is true.
        if (AppCommon.isSOMPO()) {
            if (currentRecord.service.tukin_flg) {
                buff = "移動種別 通勤";
                contents += buff + "\r\n";
            }
            if (0 != currentRecord.service.idou_time) {
                buff =  "移動時間 " + currentRecord.service.idou_time;
                buff += " 分\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.train_rate) {
                buff =  "電車 " + currentRecord.service.train_rate;
                buff += " 円\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.bus_rate) {
                buff =  "バス " + currentRecord.service.bus_rate;
                buff += " 円\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.mycar_distance) {
                buff =  "私有車 " + currentRecord.service.mycar_distance;
                buff += " km\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.mybike_distance) {
                buff =  "私有バイク " + currentRecord.service.mybike_distance;
                buff += " km\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.parking_rate) {
                buff =  "駐車場 " + currentRecord.service.parking_rate;
                buff += "円\r\n";
                contents += buff;
            }
            if (0 != currentRecord.service.highway_rate) {
                buff =  "有料道路 " + currentRecord.service.highway_rate;
                buff += "円\r\n";
                contents += buff;
            }
        }
        
        // Photos are looked up by file name in the app files directory, e.g. connIndex 1, service
        // "123" and note 0 give "【1】123#0.jpg". Each existing file adds a marker naming that
        // note's title.
        contents += AppCommon.getPrintTokki( currentRecord, AppCommon.isSmaCARE() );
        final String service_id = currentRecord.service_id;
        int tSize = currentRecord.tokkiTitles.length;
        for (int no=0; no < tSize; no++){
            String photoImage = "【"+String.valueOf(currentRecord.service.connIndex)+"】" +service_id+ "#" + Integer.toString(no)+".jpg";

            String photoPath = getFilesDir().getPath() + "/" + photoImage;

            File file = new File(photoPath);
            if (file.exists()){
                String photo = "\n※[" + currentRecord.tokkiTitles[no].title + "]に写真あり";
                contents += photo;
            }
        }
        
        return contents;
    }
    
    /**
     * Builds one numbered section per service of the chain, each with kigou, items from
     * sintaiDict, vitals, health choices, notes for that service id, photo markers and a separator
     * line. Here blood pressure needs both values non-zero. On any exception the stack trace is
     * logged and the text built so far is returned.
     */
    private String ContinuServMakeConfirmText(){
        String contents = "";    
        String buff;
        int serviceNo = 1;

        String service_id;

        // Chain of continuous services from the first one up to the current one
        Map<Integer, String> sidsList = new HashMap<Integer, String>();
        // Key 0 is always the chain start.
        sidsList.put(0, currentRecord.service.continu_start_sid);
        String nextServlceId = getNextServiceById(currentRecord.service.continu_start_sid);
        int i = 0;
        // Follows getNextServiceById until there is no next service or the current one is reached.
        // For example, start S1, next S2, then current S3 gives {0:S1, 1:S2, 2:S3}.
        while (null != nextServlceId && !currentRecord.service_id.equals(nextServlceId)) {
            i++;
            sidsList.put(i, nextServlceId);
            nextServlceId = getNextServiceById(nextServlceId);
        }
        // The current service is added last, even when the chain ran out before reaching it.
        sidsList.put(++i, currentRecord.service_id);



        try {
            // Relies on the keys being 0 to size-1 with no gaps, which the loop above guarantees.
            for (int no=0; no < sidsList.size(); no++){
                service_id = sidsList.get(no);

                contents += "【 サービス" + String.valueOf(serviceNo) + "の実績 】\r\n";
                contents += "実施サービス名：" + currentRecord.serviceDict.get( service_id ).kigou + "\r\n";

                for (int j=0; j<currentRecord.serviceDict.get( service_id ).sintai.length; j++) {
                    long sintaiID = currentRecord.serviceDict.get( service_id ).sintai[j].service_id;
                    // Items are looked up directly in sintaiDict by the id cast to int; unknown
                    // ids are skipped.
                    UserDataBase.ServiceCode code = currentRecord.sintaiDict.get((int)sintaiID);
                    if(code != null){
                        contents = contents + code.name + "\r\n";
                    }
                }

                if (currentRecord.serviceDict.get( service_id ).bloodPressureL != 0 && currentRecord.serviceDict.get( service_id ).bloodPressureH != 0) {
                    buff =  "血圧 " + currentRecord.serviceDict.get( service_id ).bloodPressureH;
                    buff +=" / " + currentRecord.serviceDict.get( service_id ).bloodPressureL;
                    buff += " mmHg\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).temperature) {
                    buff =  "体温 " + currentRecord.serviceDict.get( service_id ).temperature;
                    buff += " ℃\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).pulse) {
                    buff =  "脈拍 " + currentRecord.serviceDict.get( service_id ).pulse;
                    buff += " 回\r\n";
                    contents += buff;
                }

                if (currentRecord.serviceDict.get( service_id ).bloodPressureL2 != 0 && currentRecord.serviceDict.get( service_id ).bloodPressureH2 != 0) {
                    buff =  "血圧 " + currentRecord.serviceDict.get( service_id ).bloodPressureH2;
                    buff +=" / " + currentRecord.serviceDict.get( service_id ).bloodPressureL2;
                    buff += " mmHg\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).temperature2) {
                    buff =  "体温 " + currentRecord.serviceDict.get( service_id ).temperature2;
                    buff += " ℃\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).pulse2) {
                    buff =  "脈拍 " + currentRecord.serviceDict.get( service_id ).pulse2;
                    buff += " 回/分\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).weight) {
                    buff =  "体重 " + currentRecord.serviceDict.get( service_id ).weight;
                    buff += " kg\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).SpO2) {
                    buff =  "SpO2 " + currentRecord.serviceDict.get( service_id ).SpO2;           
                    buff += " %\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).respiratoryRate) {
                    buff =  "呼吸 " + currentRecord.serviceDict.get( service_id ).respiratoryRate;
                    buff += " 回/分\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).BGL) {
                    buff =  "血糖値 " + currentRecord.serviceDict.get( service_id ).BGL;
                    buff += " mg/dL\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).AOW) {
                    buff =  "水分量 " + currentRecord.serviceDict.get( service_id ).AOW;
                    buff += " cc\r\n";
                    contents += buff;
                }
                if (0 != currentRecord.serviceDict.get( service_id ).HR) {
                    buff =  "尿量 " + currentRecord.serviceDict.get( service_id ).HR;
                    buff += " cc\r\n";
                    contents += buff;
                }

                if (null != currentRecord.serviceDict.get( service_id ).healthSelected && 0 < currentRecord.serviceDict.get( service_id ).healthSelected.length) {
                    for (int j = 0; j<currentRecord.serviceDict.get( service_id ).healthSelected.length; j++) {
                        if (0 == currentRecord.serviceDict.get( service_id ).healthSelected[ j ])
                            continue;
                        UserDataBase.HealthCheck check = currentRecord.healthCheckLists.get( j );
                        buff = check.selections.get( currentRecord.serviceDict.get( service_id ).healthSelected[ j ]-1 );
                        contents += check.name + " " + buff + "\r\n";
                    }
                }

                contents += AppCommon.getPrintTokki( currentRecord, AppCommon.isSmaCARE(), service_id);
                int tSize = currentRecord.tokkiTitles.length;
                for (int k=0; k < tSize; k++){
                    String photoImage = "【"+String.valueOf(currentRecord.serviceDict.get( service_id ).connIndex)+"】" +service_id+ "#" + Integer.toString(k)+".jpg";

                    String photoPath = getFilesDir().getPath() + "/" + photoImage;

                    File file = new File(photoPath);
                    if (file.exists()){
                        String photo = "\n※[" + currentRecord.tokkiTitles[k].title + "]に写真あり";
                        contents += photo;
                    }
                }

                serviceNo++;
                contents += "\r\n----------------------------------------\r\n";
            }
        } catch (NullPointerException e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            MyLog.out( ConfirmActivity.this, sw.toString() );
        } catch (Exception e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            MyLog.out( ConfirmActivity.this, sw.toString() );
        }
        
        return contents;
    }
    

    /**
     * Lists printers from an integer array resource whose values are indexes into
     * optionPrinterList. listIndics is static so that onClick can map the clicked position back to
     * a printer number.
     */
    public static class SingleChoiceDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        static int[] listIndics;

        public static SingleChoiceDialogFragment newInstance(int arrayID) {
            SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();
            Bundle args = new Bundle();
            args.putInt( "res", arrayID );
            f.setArguments( args );

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_list_item_single_choice );

            int selected = AppCommon.SettingPrinterNumber;


            int cnt = 0;
            int arrayID = getArguments().getInt( "res" );

                // For example, indexes {0, 2, 4} show names 0, 2 and 4. With SettingPrinterNumber
                // 4, position 2 is preselected; if no index matches, position 0 is.
                int[] printerIndics = getResources().getIntArray( arrayID );

                String[] printerList = getResources().getStringArray( R.array.optionPrinterList );
                listIndics = new int[ printerIndics.length ];
                for (int i = 0; i < printerIndics.length; i ++) {
                    listIndics[ i ] = printerIndics[ i ];
                    adapter.add( printerList[ listIndics[ i ] ] );
                    if (listIndics[ i ] == selected) {
                        cnt = i;
                    }
                }

            return new AlertDialog.Builder( getActivity() )
            .setTitle( "プリンター" )
            .setSingleChoiceItems(adapter , cnt, this ) 
            .create();
        }
        /**
         * Saves the chosen number and refreshes the buttons. The cast means this fragment works
         * only inside ConfirmActivity.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            AppCommon.SettingPrinterNumber = listIndics[ which ];
            AppCommon.savePrinterNumber( getActivity() );

            ((ConfirmActivity) getActivity()).showButtons();

            dialog.dismiss();
        }
    }
    
    /**
     * Opens the dialog with the last edited values; any that are null fall back to the planned
     * times in ChangeTimeDialog_func.
     */
    public void ChangeTimeDialogButton_func(int id) {
    	findViewById( id ).setOnClickListener( new View.OnClickListener() { 
    		@Override
        	public void onClick(View v) {
    			ChangeTimeDialog_func(change_time_start_Hour, change_time_start_minute, change_time_end_Hour, change_time_end_minute);
    		}
    	});
    }
    
    /**
     * The arguments hold the title (kigou, or fixed text when kigou is empty), the values to edit
     * (arg2 to arg5) and the planned values (the "-1" keys) used for display and comparison. Hours
     * and minutes are two-digit strings, e.g. a start of 09:05 gives "09" and "05".
     */
    public void ChangeTimeDialog_func(Editable Hour1, Editable Min1, Editable Hour2, Editable Min2) {
        FragmentManager manager = getSupportFragmentManager();
        DialogFragment dialog = new ChangeTimeDialog();
        Bundle args = new Bundle();
        if(!"".equals(currentRecord.service.kigou)){
            args.putString( "arg1", currentRecord.service.kigou);
        }else{
            args.putString( "arg1", "予定外のサービス" );
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
        String st_hour_base = sdf1.format(currentRecord.service.start_time);
        args.putString( "arg2-1", st_hour_base);
        if (Hour1 == null) {
            args.putString( "arg2", st_hour_base);
        }else{
            args.putString( "arg2", String.valueOf(Hour1));
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("mm");
        String st_miniute_base = sdf2.format(currentRecord.service.start_time);
        args.putString( "arg3-1", st_miniute_base);
        if (Min1 == null) {
            args.putString( "arg3", st_miniute_base);
        }else{
            args.putString( "arg3", String.valueOf(Min1));
        }

        String end_hour_base = sdf1.format(currentRecord.service.end_time);
        args.putString( "arg4-1", end_hour_base);
        if (Hour2 == null) {
            args.putString( "arg4", end_hour_base);
        }else{
            args.putString( "arg4", String.valueOf(Hour2));
        }

        String end_miniute_base = sdf2.format(currentRecord.service.end_time);
        args.putString( "arg5-1", end_miniute_base);
        if (Min2 == null) {
            args.putString( "arg5", end_miniute_base);
        }else{
            args.putString( "arg5", String.valueOf(Min2));
        }

        dialog.setArguments( args );
        dialog.show( manager, "test" );
    }

    /**
     * Edits the start and end hour and minute for printing. On positive, valid values are stored
     * in the static fields and passed to service_data_func; invalid fields turn red and the dialog
     * stays open.
     */
    public static class ChangeTimeDialog extends DialogFragment {

        private String title;
        private String start_Hour;
        private String start_minute;
        private String end_Hour;
        private String end_minute;

        private String startHour_base;
        private String startMinute_base;
        private String endHour_base;
        private String endMinute_base;

        /**
         * Collects the result of the four checks. It is reset to true after a failed attempt so
         * that the next press is judged afresh.
         */
        private Boolean check_flg = true;


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView( R.layout.time_edit_dialog_orix);


            title = getArguments().getString( "arg1" );
            start_Hour = getArguments().getString( "arg2" );
            start_minute = getArguments().getString( "arg3" );
            end_Hour = getArguments().getString( "arg4" );
            end_minute = getArguments().getString( "arg5" );

            startHour_base = getArguments().getString( "arg2-1" );
            startMinute_base = getArguments().getString( "arg3-1" );
            endHour_base = getArguments().getString( "arg4-1" );
            endMinute_base = getArguments().getString( "arg5-1" );

            dialog.setTitle( title );

            ((TextView) dialog.findViewById(R.id.textView0)).setText(startHour_base + ":" + startMinute_base + "　～　" + endHour_base + ":" + endMinute_base);


            final EditText mEdit_Start_Hour;
            mEdit_Start_Hour = (EditText)dialog.findViewById(R.id.startHourEditText);
            mEdit_Start_Hour.setText(start_Hour);


            final EditText mEdit_Start_minute;
            mEdit_Start_minute = (EditText)dialog.findViewById(R.id.startMintEditText);
            mEdit_Start_minute.setText(start_minute);

            final EditText mEdit_End_Hour;
            mEdit_End_Hour = (EditText)dialog.findViewById(R.id.endHourEditText);
            mEdit_End_Hour.setText(end_Hour);

            final EditText mEdit_End_minute;
            mEdit_End_minute = (EditText)dialog.findViewById(R.id.endMintEditText);
            mEdit_End_minute.setText(end_minute);

            // Tapping a field turns its text back to black after a failed check marked it red.
            dialog.findViewById( R.id.startHourEditText ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    mEdit_Start_Hour.setTextColor(Color.BLACK);
                }
            });

            dialog.findViewById( R.id.startMintEditText ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    mEdit_Start_minute.setTextColor(Color.BLACK);
                }
            });

            dialog.findViewById( R.id.endHourEditText ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    mEdit_End_Hour.setTextColor(Color.BLACK);
                }
            });

            dialog.findViewById( R.id.endMintEditText ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    mEdit_End_minute.setTextColor(Color.BLACK);
                }
            });

            dialog.findViewById( R.id.positive_button ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {

                    // All four checks run, so every invalid field turns red, not only the first
                    // one.
                    check_flg= check1(mEdit_Start_Hour , check_flg);
                    check_flg= check2(mEdit_Start_minute , check_flg);
                    check_flg= check1(mEdit_End_Hour , check_flg);
                    check_flg= check2(mEdit_End_minute , check_flg);

                    if(check_flg){

                        // The Editable objects of the dialog's fields are kept, not copies of
                        // their text.
                        change_time_start_Hour = mEdit_Start_Hour.getText();
                        change_time_start_minute = mEdit_Start_minute.getText();

                        change_time_end_Hour = mEdit_End_Hour.getText();
                        change_time_end_minute = mEdit_End_minute.getText();

                        // The comparison is by exact string, so an hour typed as "9" differs from
                        // the planned "09" and counts as changed.
                        if((change_time_start_Hour.toString().equals(startHour_base))
                                &&(change_time_start_minute.toString().equals(startMinute_base))
                                &&(change_time_end_Hour.toString().equals(endHour_base))
                                &&(change_time_end_minute.toString().equals(endMinute_base))){
                            change_time_flg = false;
                        }else{
                            change_time_flg = true;
                        }
                        ((ConfirmActivity) getActivity()).service_data_func(change_time_flg, change_time_start_Hour.toString(),
                                change_time_start_minute.toString(),
                                change_time_end_Hour.toString(),
                                change_time_end_minute.toString());

                        dismiss();

                    }else{
                        check_flg=true;
                    }

                }
            });



            dialog.findViewById( R.id.close_button ).setOnClickListener( new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return dialog;
        }
        /**
         * Hours pass when they are a single digit optionally preceded by 0 or 1 digits, or 20 to
         * 23. For example, "9", "07" and "23" pass, while "24" and "" fail.
         */
        private Boolean check1(EditText mEdit , Boolean b){
            if(mEdit.getText().toString().matches("^([0-1]*[0-9]|[2][0-3])$")){
                mEdit.setTextColor(Color.BLACK);
            }else{
                mEdit.setTextColor(Color.RED);
                b = false;
            }
            return b;
        }

        /**
         * Minutes need at least two characters, digits 0 to 5 followed by one digit. For example,
         * "05" and "59" pass, while "5" and "60" fail.
         */
        private Boolean check2(EditText mEdit , Boolean b){
            String s = mEdit.getText().toString();
            if(!(s.matches("^[0-5]*[0-9]$") && s.length()>1)){
                mEdit.setTextColor(Color.RED);
                b = false;
            }else{
                mEdit.setTextColor(Color.BLACK);
            }
            return b;
        }       
    }    

    /**
     * When flg is true, the edited times are shown in red; otherwise the planned times are shown
     * in gray.
     */
    public void ChangeServiceTimeDisplay_func(Boolean flg){
        if(flg){
            ((TextView)findViewById(R.id.confirmStartTime)).setTextColor(Color.RED);
            ((TextView)findViewById(R.id.confirmEndTime)).setTextColor(Color.RED);
            ((TextView)findViewById(R.id.confirmStartTime)).setText(change_time_start_Hour+":"+change_time_start_minute);
            ((TextView)findViewById(R.id.confirmEndTime)).setText(change_time_end_Hour+":"+change_time_end_minute);
        }else{
            ((TextView)findViewById(R.id.confirmStartTime)).setTextColor(Color.GRAY);
            ((TextView)findViewById(R.id.confirmEndTime)).setTextColor(Color.GRAY);
            SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );

            String tmp = sdf.format(currentRecord.service.start_time);
            ((TextView) findViewById( R.id.confirmStartTime )).setText(tmp);
            tmp = sdf.format(currentRecord.service.end_time);
            ((TextView) findViewById( R.id.confirmEndTime )).setText(tmp);
        }

    }



    /**
     * Called from onCreate for the isOrix layout before ChangePrintButtonDisplay.
     */
    public void ChangeServiceTimefirst_func(){


            Print_time_edit_switch = currentRecord.isSupportPrintChangeTime();


            // Clear the edited times when a different service is being confirmed
            if(this_id == null || this_id != null && !this_id.equals(currentRecord.service_id)){
                this_id = currentRecord.service_id;
                change_time_start_Hour = null;
                change_time_start_minute = null;
                change_time_end_Hour = null;
                change_time_end_minute = null;
                change_time_flg = false;
            }
    }

    /**
     * Builds "hour:minute" from the stored text, e.g. an hour typed "9" and minutes "05" give
     * "9:05".
     */
    public void ChangePrint(Boolean flg, Intent intent){
        if(flg){
            intent.putExtra( "ChangeServiceTime_s", change_time_start_Hour+":"+change_time_start_minute );
            intent.putExtra( "ChangeServiceTime_e", change_time_end_Hour+":"+change_time_end_minute );
        }
    }

    /**
     * Needs the isOrix layout to be set, since it looks up TimeButton. The button is hidden unless
     * printer number 4 is selected and time editing is supported.
     */
    public void ChangePrintButtonDisplay(){
            ChangeTimeDialogButton_func(R.id.TimeButton);
            ChangeServiceTimeDisplay_func(change_time_flg);
            if(AppCommon.SettingPrinterNumber != 4|| Print_time_edit_switch == false){
                findViewById(R.id.TimeButton).setVisibility(View.GONE);
            }
    }


    /**
     * Compares the stored edited times with the current planned times. When no edit is stored, the
     * fields are null and toString throws, so the catch sets the flag to false.
     */
    public void ServiceChangeForTimeChange_func(){

        if (currentRecord.isSupportPrintChangeTime()) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("HH");
            SimpleDateFormat sdf2 = new SimpleDateFormat("mm");

            String t_s_hour = sdf1.format(currentRecord.service.start_time);
            String t_s_minute = sdf2.format(currentRecord.service.start_time);
            String t_e_hour = sdf1.format(currentRecord.service.end_time);
            String t_e_minute = sdf2.format(currentRecord.service.end_time);

            try {
                if( (change_time_start_Hour.toString().equals(t_s_hour))
                        &&(change_time_start_minute.toString().equals(t_s_minute))
                        && (change_time_end_Hour.toString().equals(t_e_hour))
                        && (change_time_end_minute.toString().equals(t_e_minute))){
                    change_time_flg = false;
                }else{
                    change_time_flg =  true;
                }
            } catch(Exception E){
                change_time_flg =  false;
            }
                ChangeServiceTimeDisplay_func(change_time_flg);
        }
    }


    /**
     * Copies the edited times onto the service; they are saved when the record is next committed,
     * e.g. in SendDataToServer.
     */
    public void service_data_func(Boolean change_flg, String S_h, String S_m, String E_h, String E_m){
        currentRecord.service.Change_Time_flg = change_flg;
        currentRecord.service.Change_Start_Hour = S_h;
        currentRecord.service.Change_Start_Minute = S_m;
        currentRecord.service.Change_End_Hour = E_h;
        currentRecord.service.Change_End_Minute = E_m;

        ChangeServiceTimeDisplay_func(change_flg);
    }
    
    /**
     * The dialog cannot be cancelled. Yes stores the given no-tag count, marks an end by helper
     * tag and sends. No clears that mark and restarts the reader.
     */
    public static class CorrectDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static Bundle newArgs(String msg, int id) {
            Bundle args = new Bundle();
            args.putString( "message", msg );
            args.putInt( "noTagCount", id );

            return args;
        }

        public static CorrectDialog newInstatnce(Bundle args) {
            CorrectDialog f = new CorrectDialog();
            f.setArguments( args );

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable( false );

            return new AlertDialog.Builder( getActivity() )
            .setTitle( "確認" )
            .setMessage( getArguments().getString( "message" ) )
            .setPositiveButton( "はい", this )
            .setNegativeButton( "いいえ", this )
            .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
                MyLog.out( getActivity(), getArguments().getString( "message" ) + "：はい" );
                ((ConfirmActivity) getActivity()).setNoTagCount( getArguments().getInt( "noTagCount" ) );
                ((ConfirmActivity) getActivity()).setKaigosyaEnd( true );
                ((ConfirmActivity) getActivity()).SendDataToServer( false );
                break;
            case Dialog.BUTTON_NEGATIVE:
                MyLog.out( getActivity(), getArguments().getString( "message" ) + "：いいえ" );
                ((ConfirmActivity) getActivity()).setKaigosyaEnd( false );
                ((ConfirmActivity) getActivity()).ReaderStart();
                break;
            }
        }
    }

    /**
     * Every listed dialog can send the helper back to the reader. DIALOG_ContinuService's negative
     * answer leaves with RESULT_CANCELED, and DIALOG_Resign's positive answer starts signing
     * again.
     */
    @Override
    public void onDialogClicked(int id, int which, Bundle data) {
        switch (id) {
        case DIALOG_Reread:
            ReaderStart();
            break;
        case DIALOG_TimeDiffToServerErr:
            if (which == Dialog.BUTTON_POSITIVE) {
                ReaderStart();
            }
            break;
        case DIALOG_ContinuService:
            if (which == Dialog.BUTTON_NEGATIVE) {
                setResult( RESULT_CANCELED, new Intent() );
                finish();
            } else if (which == Dialog.BUTTON_POSITIVE) {
                ReaderStart();
            }
            break;
        case DIALOG_Resign:
            if (which == Dialog.BUTTON_POSITIVE) {
                startSignatureActivity();
            }
            break;
        case DIALOG_ContinuServiceRecMode:
            if (which == Dialog.BUTTON_NEGATIVE) {
                // Counts one more ending without a user tag, sends, then returns the card id and
                // the continue-service flag to the caller with RESULT_CONTINUE_SERVICE_MODE.
                setNoTagCount( currentRecord.service.noTag + 1 );
                SendDataToServer( false );

                Intent intent = new Intent();
                intent.putExtra( EXTRA_CONN_ID, mConnId );
                intent.putExtra( "csm_riyousya_card_id", card_id );
                intent.putExtra( "continue_service_mode", true );

                setResult(RESULT_CONTINUE_SERVICE_MODE, intent);
                finish();
            } else if (which == Dialog.BUTTON_POSITIVE) {
                ReaderStart();
            }
            break;
        }
    }
    
    /**
     * Other ids fall through to the superclass.
     */
    @Override
    protected DialogFragment createDialog(int id, Bundle args) {
        DialogFragment dl = null;
        switch( id ) {
        case DIALOG_SingleChoice:
            // The isOrix layout uses its own printer index list.
            dl = SingleChoiceDialogFragment.newInstance( isOrix ? R.array.optionPrinterIndex4Orix : R.array.optionPrinterIndex );
            return dl;
        case DIALOG_Correct:
            dl = CorrectDialog.newInstatnce( args );
            return dl;
        }
        return super.createDialog( id, args );
    }
    
    private void showRereadDialog(String title) {
        sendMessage( DIALOG_Reread, CommonFragmentActivity.MyDialog.newArgs(
        		  0
        		, title
        		, "もう一度読み取ってください。"
        		, "OK"
        		, null
        		, null ) );
    }

    private void showContinueServiceRecModeDialog(String title) {
        sendMessage( DIALOG_ContinuServiceRecMode, CommonFragmentActivity.MyDialog.newArgs(
                 0
                , title
                , getString( R.string.continue_service_rec_mode )
                , "キャンセル"
                , "開始"
                , null ) );
    }

    private void showCorrectDialog(String message, int noTagCount) {
        sendMessage( DIALOG_Correct, CorrectDialog.newArgs( message, noTagCount ) );
    }
    
    private void showResignDialog() {
        sendMessage( DIALOG_Resign, CommonFragmentActivity.MyDialog.newArgs(
        		  0
        		, "すでにサイン済みです"
        		, "もう一度やり直しますか"
        		, "OK"
        		, "キャンセル"
        		, null ) );
    }
    
    private void showSingleChoiceDialog() {
        sendMessage( DIALOG_SingleChoice, null );
    }
    
    /**
     * The message names the kigou of the given service.
     */
    private void showContinuServiceDialog(String currentServ_id) {
        SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
        String kigou = currentRecord.serviceDict.get( currentServ_id ).kigou;
        String beforeSTime = sdf.format(currentRecord.serviceDict.get( currentServ_id ).start_time);
        String beforeETime = sdf.format(currentRecord.serviceDict.get( currentServ_id ).end_time);
        String msg = "";

        msg += "以下より当てはまる操作を実施してください。\n\n";
        msg += "①ひとつ前のサービスに戻りサービスを完了させる：\n　[キャンセル]ボタンをタップ\n\n";
        msg += "②このままサービスを完了する：\n　[完了]ボタンをタップ\n";
        sendMessage( DIALOG_ContinuService, CommonFragmentActivity.MyDialog.newArgs(
                0
                , "確認"
                , "本サービス「" + kigou + "」の予定開始時刻になっていません。" + msg
                , "完了"
                , "キャンセル"
                , null ) );
    }

    private void showTimeDiffToServerErrDialog() {
        sendMessage( DIALOG_TimeDiffToServerErr, CommonFragmentActivity.MyDialog.newArgs(
                0
                , getString(R.string.CheckDiffTimeFromServerDialogTitle)
                , getString(R.string.CheckDiffTimeFromServerDialogMsg)
                , getString(R.string.CheckDiffTimeFromServerDialogPositiveBtn)
                , null
                , null ) );
    }

    /**
     * Does nothing when the activity is finishing or has no record. A service without a user gets
     * one from the read card unless that card is a hospital card, and printFlag is then derived.
     * The record is committed before the sender task starts with the connection id, the continuous
     * flag as text and the service id.
     */
    private void SendDataToServer(boolean isCommit){
        UserDataBase.ServiceData tmpServiceData;

        if (!isFinishing() && null != currentRecord) {
            if (0 == currentRecord.service.riyousya_id && !currentRecord.IsHospitalCard(card_id)) {
                int riyousyaId = currentRecord.getRiyousyaIDfromCardID( card_id );
                if (0 != riyousyaId) {
                    currentRecord.service.riyousya_id = riyousyaId;
                    currentRecord.service.riyousya_card = card_id;
                    printFlag = (0 != currentRecord.riyousya_id && 0 != AppCommon.SettingPrinterNumber );
                }
            }



            // In continuous mode every service of the chain is completed together
            if (mContinuMode){
                // Walks the same chain as ContinuServMakeConfirmText and marks each service for
                // sync with the same endNoTag and continuous flag. Keys start at the current index
                // value.
                currentRecord.continuServiceIds.put(index, currentRecord.service.continu_start_sid);
                tmpServiceData = currentRecord.serviceDict.get(currentRecord.service.continu_start_sid);
                tmpServiceData.status = UserDataBase.ServiceData.state_needsync;
                tmpServiceData.endNoTag = mEndOfTagKind ? 1 : 0;
                tmpServiceData.isContinuService = mContinuMode;

                String nextServlceId = getNextServiceById(currentRecord.service.continu_start_sid);
                while (null != nextServlceId && !currentRecord.service_id.equals(nextServlceId)) {
                    index ++;
                    currentRecord.continuServiceIds.put(index, nextServlceId);
                    tmpServiceData = currentRecord.serviceDict.get(nextServlceId);
                    tmpServiceData.status = UserDataBase.ServiceData.state_needsync;
                    tmpServiceData.endNoTag = mEndOfTagKind ? 1 : 0;
                    tmpServiceData.isContinuService = mContinuMode;

                    nextServlceId = getNextServiceById(nextServlceId);
                }
                // The current service is always stored last, after the chain.
                index ++;
                currentRecord.continuServiceIds.put(index, currentRecord.service_id);
            }
            currentRecord.service.status = UserDataBase.ServiceData.state_needsync;
            currentRecord.service.endNoTag = mEndOfTagKind ? 1 : 0;
            currentRecord.service.isContinuService = mContinuMode;





                currentRecord.Commit( this );
                task = new AsyncSendConfirmDataToServ( this );
                task.execute( new String[] { String.valueOf( mConnId ), String.valueOf( mContinuMode ), currentRecord.service_id } );
        }
    }   

    /**
     * The order of checks matters: a helper's card is never classed as a user's or hospital card.
     * If no user is found, getRiyousya is tried, where an exception means cc_unknown, and then the
     * user lookup is repeated.
     */
    private int GetCardClass(String cardID){
        if (null == cardID)
            return cc_unknown; 

        if (currentRecord.isExistCard(cardID, currentRecord.kaigosya.card_id))
            return cc_helper;

        if (currentRecord.IsHospitalCard(cardID))
            return cc_hospital; 

        if (0 != currentRecord.getRiyousyaIDfromCardID( cardID )) {
            return cc_user;
        }

        try {
            currentRecord.getRiyousya(cardID);
        } catch (Exception e) {
            return cc_unknown;
        }

        if ( 0 != currentRecord.getRiyousyaIDfromCardID( cardID )) {
            return cc_user;
        }

        return cc_unuse;
    }
    
    
    /**
     * Both handlers end this activity, either directly with RESULT_OK or after printing under
     * INTENT_Print_and_end, whose result finishes it. A cancelled send also shows a toast first.
     */
    private class AsyncSendConfirmDataToServ extends AsyncSendConfirmToServer {
        protected FragmentActivity mActivity;

        public AsyncSendConfirmDataToServ(FragmentActivity activity) {
            super(activity);
            mActivity = activity;
        }

        public void onCompleteHandler() {
            LogOutTokkiInputCount(currentRecord, mActivity);

            if( printFlag ){
                PrintStart( mConnId, INTENT_Print_and_end );
            }
            else{
                setResult(RESULT_OK);
                finish();
            }
        }

        public void onCancelledHandler() {
            Toast.makeText(mActivity, getString(R.string.connectCancelledMsgEndService), Toast.LENGTH_LONG).show();
            if( printFlag ){
                PrintStart( mConnId, INTENT_Print_and_end );
            }
            else{
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Its currentRecord field hides the activity's field but refers to the same record, passed in
     * from onActivityResult.
     */
    private class AsyncResultRoutine4ConfirmAct extends AsyncTask<String, Void, Integer> {
        /**
         * The value 5 lies outside the cc_ codes 0 to 4, so onPostExecute can tell it apart.
         */
        static final int ST_ERR_DIFF_TO_SERVER = 5;
        private int result_user_type = 0;
        String mCardId = null;
        private UserDataBase currentRecord;

        public AsyncResultRoutine4ConfirmAct(UserDataBase record) {
            currentRecord = record;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Classifies the read tag; returns ST_ERR_DIFF_TO_SERVER when the device clock differs from the server
        @Override
        protected Integer doInBackground(String... params) {
            mCardId = params[0];
            try {
                // Only when isCareWing is true, the server's view of the device time is checked
                // before the card is classified.
                if (AppCommon.isCareWing()) {
                    if (currentRecord != null && receiveTimeDiffToServer(currentRecord, currentRecord.kaigosya_id, mConnId)) {
                        return ST_ERR_DIFF_TO_SERVER;
                    }
                }
                if (null == mCardId) {
                    return cc_unknown;
                }
                // Uses the activity's card_id, which holds the same value as params[0].
                if (UserDataBase.isExistCard(card_id, currentRecord.kaigosya.card_id)) {
                    return cc_helper;
                }
                if (currentRecord.IsHospitalCard(card_id)) {
                    return cc_hospital;
                }
                if (0 != currentRecord.getRiyousyaIDfromCardID( card_id )) {
                    return cc_user;
                }
                // A getRiyousya result of 0 means the card belongs to no user.
                result_user_type = (0 == currentRecord.getRiyousya(card_id)) ? cc_unuse : cc_user;
                return result_user_type;
            } catch (Exception e) {
                e.printStackTrace();
                return cc_unknown;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            int cardClass = result;

            // Unknown and unusable cards and the time error each end with a dialog before any
            // record change.
            if (cc_unknown == cardClass) {
                MyLog.out( ConfirmActivity.this, getString(R.string.MyLogOutConfirmReadUserFailedUnknown) );
                showRereadDialog( "サーバに接続できないためこのタグの所有者が不明です" );
                return;
            }
            if (cc_unuse == cardClass) {
                MyLog.out( ConfirmActivity.this, getString(R.string.MyLogOutConfirmReadUserFailedUnuse) );
                showRereadDialog( "このタグは利用できません" );
                return;
            }
            if (ST_ERR_DIFF_TO_SERVER == cardClass) {
                showTimeDiffToServerErrDialog();
                return;
            }

            String userCardId = null;
            // A record without a user takes the user from the card, and printFlag is set from the
            // resolved id.
            if (0 == currentRecord.riyousya_id && cc_user == cardClass) {
                MyLog.out( ConfirmActivity.this, getString(R.string.MyLogOutConfirmReadUserTagKind) );
                userCardId = card_id;
                currentRecord.service.riyousya_id = currentRecord.getRiyousyaIDfromCardID( card_id );
                currentRecord.riyousya_id = currentRecord.service.riyousya_id;
                if (0 != currentRecord.riyousya_id) {
                    currentRecord.riyousya = currentRecord.riyousyaDict.get( currentRecord.riyousya_id );
                }
                printFlag = (0 != currentRecord.service.riyousya_id && 0 != AppCommon.SettingPrinterNumber );
            }
            // userCardId equals card_id only when the read card matches the bound user's card.
            if (null == userCardId) {
                userCardId = UserDataBase.isExistCard(card_id, currentRecord.riyousya.card_id) ? card_id : null;
            }

            // A helper card asks whether to end without a user tag. The message depends on whether
            // the user has a card and no earlier no-tag ending. The count passed is one more than
            // the current one.
            if (cc_helper == cardClass) {
                int noTag = currentRecord.service.noTag;
                MyLog.out( ConfirmActivity.this, getString(R.string.MyLogOutConfirmReadHelperTagKind) );
                String msg = (null != currentRecord.riyousya.card_id && 0 == currentRecord.service.noTag)
                        ? "利用者タグなしで終了しますか？"
                        : getString(R.string.confirm_This_record_may_be_discarded_if_you_not_use_the_end_user_tag);
                mEndOfTagKind = false;
                showCorrectDialog( msg, noTag + 1 );
            }
            else if (!card_id.equals(userCardId) && (currentRecord.IsHospitalCard(userCardId) || !currentRecord.IsHospitalCard(card_id))) {
                // When isSmaCARE is true and continue-service recording is on, the dialog offers
                // that mode instead of a reread.
                if (AppCommon.isSmaCARE() && mContinueServiceRecMode && null != card_id) {
                    showContinueServiceRecModeDialog( "確認" );
                }
                else {
                    MyLog.out( ConfirmActivity.this, getString(R.string.MyLogOutConfirmReadUserFailedCodeNone) );
                    showRereadDialog( "このタグは利用できません" );
                }
            }
            else {
                // The card matched, so the service is sent.
                SendDataToServer( true );
            }
        }

        // True when the server reports that the device time is not valid
        private boolean receiveTimeDiffToServer(UserDataBase record, int kaigosyaId, int connId) {
            Map<String, String> response = record.ReceiveToDiffServerTimeFlg(kaigosyaId, connId);
            boolean isError = false;
            if (null != response) {
                // Missing keys count as a valid time and status 0. Only status 0 with
                // is_valid_time "false" is an error, e.g. {"status":"0","is_valid_time":"false"}
                // gives true and status "1" gives false. A null response is never an error.
                boolean isValidTime = null != response.get("is_valid_time") ? Boolean.valueOf(response.get("is_valid_time")).booleanValue() : true;
                int status = null != response.get("status") ? Integer.valueOf(response.get("status")).intValue() : 0;
                if (0 == status && !isValidTime) {
                    isError = true;
                }
            }
            return isError;
        }
    }

}
