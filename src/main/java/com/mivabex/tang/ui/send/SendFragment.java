/*
 * Builds and submits a courier pickup order, then offers to print its waybill. The receiver
 * address arrives as JSON in the "poi" argument, and the sender address comes from AccountManager.
 * The user picks a pay mode, a time window and a company, and doSend/send post a
 * SendReceiptRequest. On success the order is inserted locally, an "action_insert" broadcast
 * carries its id, and checkPrint asks whether to print. A yes opens CaptureActivity with request
 * code 1; its result reaches onActivityResult, which passes the scanned text to doPrint as the
 * printer id alongside the saved orderId. The isSending flag spans a whole send and blocks both
 * repeat sends and the title back button.
 */
package com.mivabex.tang.ui.send;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.OrderExpressCompanyModel;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.PrintRequest;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.net.api.SendReceiptRequest;
import com.mivabex.tang.net.api.SendReciptResponse;
import com.mivabex.tang.ui.BaseFragment;
import com.mivabex.tang.ui.EDIT_LIMIT_TYPE;
import com.mivabex.tang.ui.company.OrderExpressCompanyListActivity;
import com.mivabex.tang.ui.main.MainActivity;
import com.mivabex.tang.view.ClearEditTextView;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MaxLengthTextWatcher;
import com.mivabex.tang.view.OnEditTextChange;
import com.mivabex.tang.view.SelectTimeMenu;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;

import java.util.Calendar;

/**
 * The plain location callbacks and onClick(View) are empty; run() is a fallback that sends when no
 * AMap fix has been stored.
 */
public class SendFragment extends BaseFragment implements OnEditTextChange, View.OnClickListener, AMapLocationListener, Runnable, SelectTimeMenu.SelectTimeCallback{

	/**
	 * These values go to the server as pay_mode. PAY_MONTH also requires a customer number from
	 * monthInfo, which is sent as cust_id.
	 */
	public static final int PAY_SENDER =0;
	public static final int PAY_RECEIVER =1;
	public static final int PAY_MONTH =2;

	/**
	 * Holds the receiver parsed from the "poi" argument, or null, in which case initReceiver hides
	 * the receiver panel.
	 */
	private AddressModel receiverAddressModel;
	private AddressModel senderAddressModel;

	private View mRootView;
	CustomTitleLayout title;

	public static final String EXTRA_ID="id";

	
	//发件人信息
	private RelativeLayout senderInfoLayout2;
	private TextView senderInfoPhone;
	private TextView senderInfoName;
	private TextView senderInfoAddress;
	
	private RelativeLayout receiverInfoLayout2;
	private TextView receiverInfoPhone;
	private TextView receiverInfoName;
	private TextView receiverInfoAddress;
	
	private ImageView sendingAnimation;
	private View sendingLayout;

	/**
	 * Set for the whole span of a send request, including the delay before the print prompt;
	 * doSend and the title back button both check it.
	 */
	public boolean isSending=false;
	/**
	 * Set to true when the print prompt is built in checkPrint.
	 */
	public boolean isPrinting=false;
	/**
	 * Receives the server-assigned id after a successful send; doPrint sends it as order_id.
	 */
	private int orderId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_send_courier_layout, container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setHead(Bitmap bt) {
	}

	private void initView() {
		processDialog=new CustomProgressDialog(getActivity());
		String poiString = getArguments().getString("poi");
		receiverAddressModel=AppUtils.gson.fromJson(poiString, AddressModel.class);

		title=(CustomTitleLayout)mRootView.findViewById(R.id.title);

		//发件人信息
		senderInfoLayout2=(RelativeLayout)mRootView.findViewById(R.id.sender_info_layout_2);
		senderInfoPhone=(TextView)mRootView.findViewById(R.id.sender_info_phone);
		senderInfoName=(TextView)mRootView.findViewById(R.id.sender_info_name);
		senderInfoAddress=(TextView)mRootView.findViewById(R.id.sender_info_address);

		receiverInfoLayout2=(RelativeLayout)mRootView.findViewById(R.id.receiver_info_layout_2);
		receiverInfoPhone=(TextView)mRootView.findViewById(R.id.receiver_info_phone);
		receiverInfoName=(TextView)mRootView.findViewById(R.id.receiver_info_name);
		receiverInfoAddress=(TextView)mRootView.findViewById(R.id.receiver_info_address);

		sendingAnimation=(ImageView)mRootView.findViewById(R.id.sending_animation);
		sendingLayout=mRootView.findViewById(R.id.sending_layout);
		payLayout=mRootView.findViewById(R.id.pay_method_layout);
		monthLayout=mRootView.findViewById(R.id.month_info_layout);
		paySenderBt=(Button)mRootView.findViewById(R.id.pay_sender);
		payReceiverBt=(Button)mRootView.findViewById(R.id.pay_receiver);
		payMonthBt=(Button)mRootView.findViewById(R.id.pay_month);
		monthInfo=(ClearEditTextView)mRootView.findViewById(R.id.month_info);
		// setRawInputType after setInputType brings up a numeric keyboard while keeping the
		// text-class behaviour set on the line before.
		monthInfo.setInputType(InputType.TYPE_CLASS_TEXT);
		monthInfo.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// The watcher is given monthInfo and this fragment; onEditChange below is the
		// OnEditTextChange callback it receives.
		new MaxLengthTextWatcher(EDIT_LIMIT_TYPE.MONTH_NUM.getLength(), monthInfo, EDIT_LIMIT_TYPE.MONTH_NUM.getToast(),this);
		paySenderBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayMethodBtClick(v);
			}
		});
		payReceiverBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayMethodBtClick(v);
			}
		});
		payMonthBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayMethodBtClick(v);
			}
		});
		timeLayout=mRootView.findViewById(R.id.select_time);
		timeInfo=(TextView)mRootView.findViewById(R.id.time_info);
		companyLayout=mRootView.findViewById(R.id.select_company);
		companyInfo=(TextView)mRootView.findViewById(R.id.company_info);
		sendBt=(Button)mRootView.findViewById(R.id.send_bt);
		sendBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSend();
			}
		});
		companyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen company comes back in onActivityResult under REQUEST_SELECT_COMPANY.
				OrderExpressCompanyListActivity.show(getActivity(), SendActivity.REQUEST_SELECT_COMPANY);
			}
		});
		
		senderInfoLayout2.setVisibility(View.VISIBLE);
		receiverInfoLayout2.setVisibility(View.VISIBLE);
		title.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is ignored while a send is in flight, so the request's callbacks still find
				// an attached activity.
				if(!isSending){
					getActivity().finish();
				}
			}
		});
		timeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the menu opens; the chosen range comes back
				// through onSelect.
				AppUtils.hideSoftInput(monthInfo);
				SelectTimeMenu menu = new SelectTimeMenu(getActivity(), SendFragment.this);
				menu.show();		
			}
		});
		//收件人信息
		initReceiver(receiverAddressModel);
		//寄件人信息
		initSender(AccountManager.getInstance().getSenderAddressModel());
		Calendar c = Calendar.getInstance();
		int hh=c.get(Calendar.HOUR_OF_DAY);
		int mm=c.get(Calendar.MINUTE);
	}
	
	private ClearEditTextView monthInfo;
	private View monthLayout;
	private int payMethod=PAY_SENDER;
	private Button paySenderBt;
	private Button payReceiverBt;
	private Button payMonthBt;
	private View payLayout;
	/**
	 * The three pay buttons act as a radio group: the disabled button marks the current choice.
	 * sendBt is re-enabled first. In monthly mode it then stays enabled only while monthInfo holds
	 * non-blank text, and onEditChange keeps it in step as the user types.
	 */
	private void onPayMethodBtClick(View view){
		payMonthBt.setEnabled(true);
		payReceiverBt.setEnabled(true);
		paySenderBt.setEnabled(true);
		view.setEnabled(false);
		monthLayout.setVisibility(View.GONE);
		sendBt.setEnabled(true);
		if(view==payMonthBt){
			payMethod=PAY_MONTH;
			if(!TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(monthInfo))){
				sendBt.setEnabled(true);
			}else{
				sendBt.setEnabled(false);
			}
			monthLayout.setVisibility(View.VISIBLE);
			monthInfo.requestFocus();
			AppUtils.showSoftInput(monthInfo);
		}else if(view==payReceiverBt){
			payMethod=PAY_RECEIVER;
			AppUtils.hideSoftInput(monthInfo);
		}else if(view==paySenderBt){
			AppUtils.hideSoftInput(monthInfo);
			payMethod=PAY_SENDER;
		}
	}
	
	/**
	 * The sending_animation view's background must be an AnimationDrawable, or the cast fails.
	 */
	private void startSendingAnimation(){
		sendBt.setEnabled(false);
		sendingLayout.setVisibility(View.VISIBLE);
		AnimationDrawable anim = (AnimationDrawable)sendingAnimation.getBackground();
		anim.start();
	}

	private void stopSendingAnimation(){
		sendingLayout.setVisibility(View.GONE);
		AnimationDrawable anim = (AnimationDrawable)sendingAnimation.getBackground();
		anim.stop();
		sendBt.setEnabled(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 matches CaptureActivity.show(getActivity(), 1, 1) in checkPrint, so this case is
		// the printer scan result.
		switch(requestCode){
		case 1:
			if(resultCode==Activity.RESULT_OK){
				// An OK result with an empty message counts as a failed scan: a toast is shown and
				// nothing is printed.
				if(TextUtils.isEmpty(data.getStringExtra("message"))){
					ToastUtil.showToast("扫描失败",Toast.LENGTH_SHORT);
					MainActivity.showAndClearTop(getActivity());
				}else{
					doPrint(data.getStringExtra("message"));
				}
			}else{
				MainActivity.showAndClearTop(getActivity());
			}
			break;
		case SendActivity.REQUEST_SELECT_COMPANY:
			if(resultCode==Activity.RESULT_OK){
				String companyString=data.getStringExtra("express_company");
				// If the JSON does not parse, the exception is swallowed and the previous
				// companyId (1 by default) and label stay as they were.
				try{
				OrderExpressCompanyModel model=AppUtils.gson.fromJson(companyString, OrderExpressCompanyModel.class);
				companyId = model.id;
				companyInfo.setText(model.name);
				}catch(Exception e){
				}
			}
			break;
		}
	}

	private View timeLayout;
	private TextView timeInfo;
	private View companyLayout;
	private TextView companyInfo;
	private Button sendBt;
	CustomAlertDialog printDialog;
	private CustomProgressDialog processDialog;
	/**
	 * The isSending check drops repeated taps until the current request finishes. Without a known
	 * location or a sender address nothing is sent.
	 */
	private void doSend(){
		if(!isSending){
			sendBt.setEnabled(false);
			isSending=true;
			if(AppEnv.latLng==null){
				ToastUtil.showToast("没有获取你的位置信息，请退回到主页重新定位",Toast.LENGTH_SHORT);
				isSending=false;
			}else if(senderAddressModel==null){
				ToastUtil.showToast("请先填写寄件人地址",Toast.LENGTH_SHORT);
				isSending=false;
			}else{
				send();
				// Clearing aMapLocation means a later run() call finds no fix.
				aMapLocation=null;
			}
		}
	}
	
	/**
	 * Both stay 0 until onSelect runs, so an order sent without a chosen time carries zero booking
	 * times.
	 */
	private long startOrderTime;
	private long endOrderTime;
	private long startSendTime;
	private String receiverAddress;
	private String receiverName;
	private String receiverPhone;
	private String senderAddress;
	private String senderName;
	private String senderPhone;
	/**
	 * The -1 defaults are overwritten from the address models in send before any request is built.
	 */
	private int receiverAreaCode=-1;
	private int senderAreaCode=-1;
	private void send(){
		// The timestamp feeds the delay calculation in the success listener.
		startSendTime=System.currentTimeMillis();
		startSendingAnimation();
		receiverAddress=receiverAddressModel.getAddress();
		receiverName=receiverAddressModel.getName();
		receiverPhone=receiverAddressModel.getPhone();
		receiverAreaCode=receiverAddressModel.getRequestRegionCode();
		
		senderPhone=senderAddressModel.getPhone();
		senderName=senderAddressModel.getName();
		senderAddress=senderAddressModel.getAddress();
		senderAreaCode=senderAddressModel.getRequestRegionCode();
		
		Response.ErrorListener error=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// APIError carries a server-side message to show. Other errors go to the generic
				// network check. Both paths stop the animation and clear isSending, so the user
				// can tap send again.
				if (error instanceof APIError) {
					APIError error1 = (APIError) error;
					ToastUtil.showToast(error1.getErrorMessage(), Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				stopSendingAnimation();
				isSending=false;
			}
		};
		Response.Listener<SendReciptResponse> listener=new Response.Listener<SendReciptResponse>() {
			@Override
			public void onResponse(SendReciptResponse response) {
				// A null response skips the local save and broadcast but still reaches the print
				// prompt, with orderId left at its previous value (0 if nothing has been sent).
				if(response!=null){
					// The receiver model is rebuilt from the copied name, phone and address only,
					// without city or region code.
					AddressModel receiverAddresModel=new AddressModel(receiverName, receiverPhone, receiverAddress);
					ReceiptModel model=new ReceiptModel(senderAddressModel,receiverAddresModel,null);
					model.setIdentity("SENDER");
					model.setStatus(0);
					model.setId(response.id);
					model.setMail_num(response.mail_num);
					model.setCreate_time(response.create_time);
					// insert is called twice on the same model object, the second time after
					// setType(2).
					ReceiptDaoHelper.getInstance().insert(model);
					model.setType(2);
					ReceiptDaoHelper.getInstance().insert(model);
					Intent intent=new Intent("action_insert");
					intent.putExtra(EXTRA_ID, response.id);
					// Listeners for "action_insert" receive the new order's server id under
					// EXTRA_ID.
					getActivity().sendBroadcast(intent);
					orderId=model.getId();
				}
				// keep the sending animation visible for a short while before asking about printing
				if(3000 - (System.currentTimeMillis() - startSendTime) > 0){
					MainApplication.mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkPrint();
							isSending=false;
						}
					}, 1500);
				}else{
					checkPrint();
					isSending=false;
				}
			}
		};
		SendReceiptRequest request=new SendReceiptRequest(listener, error,new TypeToken<ApiResponse<SendReciptResponse>>(){}.getType());
		request.receiver_address=receiverAddress;
		request.receiver_name=receiverName;
		request.receiver_phone=receiverPhone;
		request.sender_address=senderAddress;
		request.sender_name=senderName;
		request.sender_phone=senderPhone;
		request.sender_region_code=senderAreaCode;
		request.receiver_region_code=receiverAreaCode;
		// send is reached from doSend only after AppEnv.latLng was checked non-null.
		request.lat=AppEnv.latLng.latitude;
		request.lng=AppEnv.latLng.longitude;
		request.booked_end_time=endOrderTime;
		request.booked_start_time=startOrderTime;
		request.pay_mode=payMethod;
		request.company_id=companyId;
		// cust_id is filled only for monthly payment; the other modes leave it unset.
		if(payMethod==PAY_MONTH){
			request.cust_id=AppUtils.getEdiTextWithTrim(monthInfo);
		}
		HttpRequestSender.getInstance().send(request);
	}
	
	/**
	 * The back key is consumed and touches outside do not cancel, so the user must pick one of the
	 * two buttons. Stopping the animation here also re-enables sendBt.
	 */
	private void checkPrint(){
		stopSendingAnimation();
		isPrinting=true;
		printDialog=new CustomAlertDialog(getActivity());
		printDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		printDialog.setCanceledOnTouchOutside(false);
		printDialog.setMessage("是否需要打印该运单");
		printDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		printDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same request code 1 is matched in onActivityResult.
				CaptureActivity.show(getActivity(), 1, 1);
			}
		});
		printDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining to print returns to MainActivity, as does every outcome of doPrint.
				MainActivity.showAndClearTop(getActivity());
			}
		});
		printDialog.show();
	}
	
	/**
	 * Company 1 is sent when the user never picks a company or the picker's result fails to parse.
	 */
	private int companyId=1;
	private void doPrint(String printerId){
		// The progress dialog is dismissed in both the success and the error listener.
		processDialog.getDialog().show();
		Response.ErrorListener error=new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError error1 = (APIError) error;
					ToastUtil.showToast(error1.getErrorMessage(), Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);
				}
				MainActivity.showAndClearTop(getActivity());
				processDialog.getDialog().dismiss();
			}
		};
		Response.Listener<ResultResponse> listener=new Response.Listener<ResultResponse>() {
			@Override
			public void onResponse(ResultResponse response) {
				ToastUtil.showToast("正在打印，请稍后",Toast.LENGTH_SHORT);
				processDialog.getDialog().dismiss();
				MainActivity.showAndClearTop(getActivity());
			}
		};
		PrintRequest request=new PrintRequest(listener, error, new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
		// orderId comes from the most recent successful send.
		request.order_id=orderId;
		request.printer_id=printerId;
		HttpRequestSender.getInstance().send(request);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * A model flagged isFake is handled like a missing one: the panel is hidden and
	 * senderAddressModel becomes null, which makes doSend refuse to send.
	 */
	private void initSender(AddressModel model){
		if(model==null||model.isFake){
			senderInfoLayout2.setVisibility(View.GONE);
			senderAddressModel=null;
		}else{
			senderInfoLayout2.setVisibility(View.VISIBLE);
			// City and address are joined with no separator.
			senderInfoAddress.setText(model.getCity()+model.getAddress());
			senderInfoName.setText(model.getName());
			senderInfoPhone.setText(model.getPhone());
			senderAddressModel=model;
		}
	}

	/**
	 * Unlike initSender, this does not check isFake.
	 */
	private void initReceiver(AddressModel model){
		if(model==null){
			receiverInfoLayout2.setVisibility(View.GONE);
			receiverAddressModel=null;
		}else{
			receiverInfoLayout2.setVisibility(View.VISIBLE);
			receiverInfoAddress.setText(model.getCity()+model.getAddress());
			receiverInfoName.setText(model.getName());
			receiverInfoPhone.setText(model.getPhone());
			receiverAddressModel=model;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private LocationManagerProxy aMapLocManager=null;

	private AMapLocation aMapLocation;

	/**
	 * On a non-null fix, the location is stored so run() will not send again. Updates are then
	 * stopped and the order is sent.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if(location!=null){
			DebugLog.toast("定位成功");
			this.aMapLocation=location;
			stopLocation();
			send();
		}
	}

	@Override
	public void run() {
		if(aMapLocation==null){
			stopLocation();
			DebugLog.toast("定位失败");
			send();
		}
	}

	/**
	 * Nulling the field makes repeat calls skip the removeUpdates and destory calls.
	 */
	private void stopLocation(){
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	public void onSelect(int startTime, int endTime, String msg) {
		timeInfo.setText(msg);
		startOrderTime=startTime;
		endOrderTime=startOrderTime+7200L;
	}

	@Override
	public void onEditChange(EditText view) {
		if(payMethod==PAY_MONTH){
			if(!TextUtils.isEmpty(AppUtils.getEdiTextWithTrim(monthInfo))){
				sendBt.setEnabled(true);
			}else{
				sendBt.setEnabled(false);
			}
		}
	}
}
