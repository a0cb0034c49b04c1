/*
 * Recharge screen: lists purchasable credit amounts, shows the current balance and looks up call
 * and SMS rates for a chosen country. When SIP is not registered, onCreate shows a dialog that
 * closes the activity. Otherwise it sets up the payment provider, and the rates provider as well,
 * but only if payments are supported. Once the payments observer confirms support, it runs a SOAP
 * request whose result fills the amounts list, and a row click buys by product id. A country
 * selection starts a background rate fetch whose result is posted back to the main thread and
 * bound to two list adapters.
 */
package com.dalromex.easicall.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieActivity;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.features.FeaturesManager;
import com.dalromex.easicall.features.balance.IBalanceHandler;
import com.dalromex.easicall.features.rates.IRatesProvider;
import com.dalromex.easicall.features.rates.RateEntries;
import com.dalromex.easicall.features.rates.RatesListAdapter;
import com.dalromex.easicall.features.rates.RatesProvider;
import com.dalromex.easicall.http.SoapAction;
import com.dalromex.easicall.http.SoapActionResponse;
import com.dalromex.easicall.http.SoapRequestAsyncTask;
import com.dalromex.easicall.payment.ConstantsUtils;
import com.dalromex.easicall.payment.PaymentsObserver;
import com.dalromex.easicall.payment.PaymentsProvider;
import com.dalromex.easicall.widget.LinearListView;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

public class RechargeActivity extends VippieActivity {

    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SIP_NOT_REGISTERED = 3;

    private static final DecimalFormat VALUE_WITHOUT_CURR = new DecimalFormat("0");
    /**
     * Whole-number price label with a literal dollar prefix; 10.0 formats as "$10".
     */
    private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("$0");
    /**
     * Balance with two decimals; 3.456 formats as "$3.46" and 12.5 as "$12.50".
     */
    private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("$0.00");

    private LinearListView mRechargeList;
    private PaymentsProvider mPaymentProvider;
    private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();
    private String mAccountType;
    private IBalanceHandler mBalanceHandler;

    private TextView mBalanceText;
    private RatesProvider mRatesProvider;
    private CountryAdapter mCountriesAdapter;
    private Spinner mCountriesSpinner;
    private RatesListAdapter mCallRatesAdapter;
    private RatesListAdapter mSmsRatesAdapter;

    private LinearListView mCallRates;
    private LinearListView mSmsRates;
    
    /**
     * Index and dialling prefix of the last spinner selection; getChosenCountryPrefix reads
     * mCurrentPosition to compute the prefix.
     */
    private int mCurrentPosition = 0;
    private String mCurrentCC = "";
    
    /**
     * Lets the spinner's first selection callback pass without fetching rates; only later
     * selections start a request.
     */
    private boolean firstStart = true;
    
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; rate
     * results from the worker thread go through it.
     */
    private Handler mHandler = new Handler();

    private ScrollView mScrollView;
    
    private TextView mCallRatesLabel;
    private TextView mSmsRatesLabel;
    
    /**
     * Balance updates are shown formatted; errors are ignored and leave the last shown text.
     */
    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {

        public void onBalance(String balance) {
            parseBalanceAndSet(balance);
        }

        public void onError() { }

    };
    /**
     * A value that does not parse falls back to 0 and is shown as "$0.00".
     */
    private void parseBalanceAndSet(String balance) {
        double bal = 0;
        try {
            bal = Double.parseDouble(balance);
        } catch(NumberFormatException e) {
            Log.w("Cannot parse balance:" + balance);
        }
        mBalanceText.setText(VALUE_TOP_BALANCE.format(bal));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_list);
        initLayoutWidgets();
        initRatesWidets();
        // Order matters: initRatesWidets creates the rate adapters and label views that
        // setupRatesLabels reads.
        setupRatesLabels();
        // Without SIP registration neither provider is created, so mPaymentProvider and
        // mRatesProvider stay null and the dialog's OK closes the screen.
        if (!VippieApplication.getSipManager().isRegistered()) {
            showDialog(DIALOG_SIP_NOT_REGISTERED);
        } else {
            mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(getApplicationContext());
            // Registered here as well as in onStart; onStop unregisters it.
            mPaymentProvider.registerObserver(mRechargePaymentsObserver);
            mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);
            // Rates are wired up only when payments are supported; otherwise the cannot-connect
            // dialog ends the activity.
            if (!mPaymentProvider.isPaymentsSupported()) {
                showDialog(DIALOG_CANNOT_CONNECT_ID);
            } else {
                setupRatesProvider();
            }
        }
    }

    private void setupRatesProvider() {
        // RatesProvider calls onRates from its worker thread, so the result is re-posted to
        // mHandler before any adapter or view is touched.
        IRatesProvider providerIterface = new IRatesProvider() {

            @Override
            public void onRates(final RateEntries entries) {
                mHandler.post(new Runnable() {
                    public void run() {
                        handleRates(entries);
                    }
                });
            }
        };

        mRatesProvider = new RatesProvider(this);
        mRatesProvider.setRatesProvider(providerIterface);
    }

    /**
     * Finds the scroll and amounts list views, wires the top-up button, puts the billing account
     * name into the description and shows any balance the balance handler already knows.
     */
    private void initLayoutWidgets() {

        mScrollView = (ScrollView) findViewById(R.id.recharge_scrollview);
        mRechargeList = (LinearListView) findViewById(R.id.recharge_list);

        findViewById(R.id.topup_topup).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RechargeActivity.this, TopUpPopUp.class));
            }
        });
        
        // The selector is the constant 1, so mAccountType is always "Google Play" and the other
        // cases never run.
        switch (1) {
        case 1:
            mAccountType = "Google Play";
            break;

        case 2:
            mAccountType = "Amazon";
            break;

        default:
            break;
        }

        TextView desc = (TextView) findViewById(R.id.recharge_desc);
        desc.setText(getString(R.string.recharge_description, mAccountType));

        mBalanceText = (TextView) findViewById(R.id.recharge_balance);
        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        {
            String currentBalance = null;
            if (null != mBalanceHandler) {
                // The listener is registered before the current value is read, so later updates
                // arrive through mBalanceListener; onDestroy unregisters it.
                mBalanceHandler.registerListener(mBalanceListener);
                currentBalance = mBalanceHandler.getCurrentBalance();
            }
            if (null != currentBalance) {
                parseBalanceAndSet(currentBalance);
            }
        }
    }
    
    /**
     * Binds the country spinner to CountryAdapter and creates empty call and SMS rate adapters for
     * the two lists.
     */
    private void initRatesWidets() {
        
        mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
        mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
        mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
        mCallRates = (LinearListView) findViewById(R.id.rates_cr);
        mSmsRates = (LinearListView) findViewById(R.id.rates_sr);

        mCountriesAdapter = new CountryAdapter(this);
        mCountriesSpinner.setAdapter(mCountriesAdapter);
        mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                mCurrentPosition = position;
                // Derived from the adapter item at mCurrentPosition, so the position must be
                // stored first.
                mCurrentCC = getChosenCountryPrefix();
                if (!firstStart) {
                    getRates(mCurrentCC);
                } else {
                    firstStart = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                mCurrentPosition = 0;
                mCurrentCC = "";
            }
        });

        mCallRatesAdapter = new RatesListAdapter(this);
        mCallRates.setAdapter(mCallRatesAdapter);

        mSmsRatesAdapter = new RatesListAdapter(this);
        mSmsRates.setAdapter(mSmsRatesAdapter);

    }

    /**
     * Starts an asynchronous fetch; the result arrives later through handleRates.
     */
    private void getRates(String currentCC) {
        mRatesProvider.provideCountryRates(currentCC);
    }
    
    /**
     * Runs on the main thread: it replaces both lists, refreshes label visibility from the new
     * contents and then scrolls towards the rates.
     */
    private void handleRates(RateEntries entries) {
        mCallRatesAdapter.setEntries(entries.getCallRatesList());
        mCallRatesAdapter.notifyDataSetChanged();
        mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
        mSmsRatesAdapter.notifyDataSetChanged();
        setupRatesLabels();
        // Posted again so the scroll runs in a later main-thread message, after this round of
        // adapter updates.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scrollForRates();      
            }
        });
    }
    
    private void scrollForRates() {
        // Scrolls down by the display height less 100 pixels; on a 1280-pixel-high display that is
        // 1180 pixels, which the ScrollView clamps to its content.
        int x = getWindow().getWindowManager().getDefaultDisplay().getHeight() - 100;
        mScrollView.scrollBy(0 , x);
    }
    
    /**
     * Hides each rates heading while its adapter has no entries, so an empty section shows no
     * title.
     */
    private void setupRatesLabels() {
        
        if (mCallRatesAdapter.isEmpty()) {
            mCallRatesLabel.setVisibility(View.GONE);
        } else {
            mCallRatesLabel.setVisibility(View.VISIBLE);
        }
        
        if (mSmsRatesAdapter.isEmpty()) {
            mSmsRatesLabel.setVisibility(View.GONE);
        } else {
            mSmsRatesLabel.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Takes the digits between "(+" and the next ")". For "Poland (+48)", "(+" is at 7, so begin
     * is 9 and end is 11, giving "48".
     */
    private String getChosenCountryPrefix() {
        String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
        int begin = temp.indexOf("(+") + 2;
        int end = temp.indexOf(")", begin);
        return temp.substring(begin, end);
    }
    
    /**
     * Looks up the clicked amount in the list's adapter and asks the payment provider to buy its
     * product id; a false return shows the billing-not-supported dialog. Nothing happens before
     * the amounts have been loaded.
     */
    private void requestPurchaseOnItemClick(int position) {
        ChargeAmountsAdapter listAdapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
        if (listAdapter != null) {
            RechargeAmount item = listAdapter.getItem(position);
            if (item != null) {
                if (!mPaymentProvider.requestPurchase(item.getProductId())) {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with onStop so the observer gets payment events only while the screen is visible;
        // the null check covers a run where onCreate skipped provider setup.
        if (mPaymentProvider != null) {
            mPaymentProvider.registerObserver(mRechargePaymentsObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mPaymentProvider != null) {
            mPaymentProvider.unregisterObserver();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate acquired: the balance listener and the payment provider.
        super.onDestroy();
        if (null != mBalanceHandler) {
            mBalanceHandler.unregisterListener(mBalanceListener);
            mBalanceHandler = null;
        }
        if (mPaymentProvider != null) {
            mPaymentProvider.close();
        }
    }

    /**
     * Builds one of three fixed dialogs by id; an unknown id returns null. The cannot-connect
     * texts include the billing account name.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id){
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(
                      getString(R.string.billing_cannot_connect_title, mAccountType)
                    , getString(R.string.billing_cannot_connect_message, mAccountType));
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(
                      getString(R.string.billing_not_supported_title)
                    , getString(R.string.billing_not_supported_message));
            break;
        // Reuses the billing-not-supported title with a registration error message.
        case DIALOG_SIP_NOT_REGISTERED:
            dialog = createDialog(
                    getString(R.string.billing_not_supported_title)
                  , getString(R.string.regstate_default_error));
          break;
        }

        return dialog;
    }

    /**
     * Each dialog is non-cancelable and its only button, OK, finishes the activity, so every one
     * of these errors ends the recharge screen.
     */
    private Dialog createDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
                });

        return builder.create();
    }

    /**
     * Receives billing callbacks from the payment provider: confirmed support loads the amounts
     * list, and purchase results are reported as toasts.
     */
    private class RechargePaymentsObserver implements PaymentsObserver {

        @Override
        public void onPaymentSupported(boolean isSupported) {
            if (isSupported) {
                // Passes true as showProgressDialog to the SOAP task for the amounts request.
                GetRechargeAmountListSoapRequest request = new GetRechargeAmountListSoapRequest(RechargeActivity.this, true);
                request.execute();
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseResponse(ConstantsUtils.PurchaseState responseState) {
            // Only PURCHASED counts as success; any other state is logged and its name shown in
            // the toast.
            if (responseState == ConstantsUtils.PurchaseState.PURCHASED) {
                VippieApplication.showToast(getString(R.string.billing_transaction_finished_ok));
            } else {
                Log.d(String.format("RechargeActivity: Purchase finished with state: %s", responseState.name()));
                VippieApplication.showToast(getString(R.string.billing_transaction_finished, responseState.name()));
            }
        }
    }

    /**
     * Fetches the list of recharge amounts over SOAP; one action object supplies the request and
     * parses the reply, which is cast to RechargeAmount[].
     */
    private class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {

        private SoapAction action;

        public GetRechargeAmountListSoapRequest(Context context, boolean showProgressDialog) {
            super(context, showProgressDialog);
            action = new SoapAction.ChargeAmountsSoapAction();
        }

        @Override
        public void onResponseResult(SoapActionResponse response) {
            // On success the parsed amounts replace the list adapter; a failure is only logged and
            // the list keeps its previous content.
            if (response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
                RechargeAmount[] result = (RechargeAmount[]) action.parseResponse(response.getResponse());
                Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(result)));
                mRechargeList.setAdapter(new ChargeAmountsAdapter(RechargeActivity.this, R.layout.recharge_list_row, result));
            } else {
                Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
            }
        }

        @Override
        public SoapAction getRequest() {
            return action;
        }
    }

    /**
     * Renders each RechargeAmount as a row; every row, whatever its content, starts a purchase for
     * its position when clicked.
     */
    class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount>{

        private final RechargeAmount[] mAmountsArray;
        /**
         * Number of background images that getValueBgForPosition cycles through.
         */
        private static final int VALUE_BG_IMAGES_AMOUNT = 5;

        public ChargeAmountsAdapter(Context context, int textViewResourceId, RechargeAmount[] array)
        {
            super(context, textViewResourceId, array);
            this.mAmountsArray = array;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null)
            {
                row = LayoutInflater.from(getContext()).inflate(R.layout.recharge_list_row, null);
            }

            if (mAmountsArray != null) {
                RechargeAmount entity = mAmountsArray[position];
                if (entity != null) {
                    TextView mDesc = (TextView) row.findViewById(R.id.recharge_row_desc);
                    TextView mValue = (TextView) row.findViewById(R.id.recharge_row_value);
                    ImageView mValueBg = (ImageView)row.findViewById(R.id.row_value_bg);
                    // Three row kinds: an amount shows a fixed caption, a "$N" price and a cycling
                    // background; a description-only entry shows just its text; an entry with
                    // neither is blank.
                    if (entity.getAmount() != null) {
                        mDesc.setText(getText(R.string.recharge_entry_text));
                        mValue.setText(VALUE_WITH_CURR.format(entity.getAmount()));
                        mValueBg.setImageDrawable(getValueBgForPosition(position));
                    } else if (entity.getDescription() != null) {
                        mDesc.setText(entity.getDescription());
                        mValue.setText("");
                    } else {
                        mDesc.setText("");
                        mValue.setText("");
                    }
                }
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        requestPurchaseOnItemClick(position);
                    }

                });
            }
            return row;
        }

        public Drawable getValueBgForPosition(int position)
        {
            Drawable d = null;
            // Positions cycle through five images: position 7 gives 7 % 5 = 2, so buy2. The
            // default case is reached only for negative positions.
            int n = position % VALUE_BG_IMAGES_AMOUNT;
            switch(n)
            {
            case 0:
                d = getResources().getDrawable((R.drawable.buy));
                break;
                
            case 1:
                d = getResources().getDrawable((R.drawable.buy1));
                break;
                
            case 2:
                d = getResources().getDrawable((R.drawable.buy2));
                break;
                
            case 3:
                d = getResources().getDrawable((R.drawable.buy3));
                break;
                
            case 4:
                d = getResources().getDrawable((R.drawable.buy4));
                break;
            
                default:
                d = getResources().getDrawable((R.drawable.buy));
                break;
            }
            
            return d;
        }

    }
}
