/*
 * Shows one shipment receipt in one of two modes, chosen by the extras that the three show
 * overloads put in the intent. In id mode the receipt is read from the local database and
 * refreshed with GetReceiptDetailRequest. In query mode a QueryModel is parsed from JSON and
 * refreshed with QueryRequest; a non-null queryModel is the flag every later method checks.
 * Startup runs parseData, then initView, which binds views and calls setView to fill the header,
 * route list and title controls; each successful network response updates the fields and calls
 * setView again. Cancel, print by scan, chat, calling the postman and the unread-message badge
 * hang off this state.
 */
package com.mivabex.tang.ui.receiptdetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mivabex.tang.AppEnv;
import com.mivabex.tang.MainApplication;
import com.mivabex.tang.R;
import com.mivabex.tang.data.AccountManager;
import com.mivabex.tang.data.AddressModel;
import com.mivabex.tang.data.DbOpHandlerThread;
import com.mivabex.tang.data.DbOpParam;
import com.mivabex.tang.data.DbOpType;
import com.mivabex.tang.data.QueryModel;
import com.mivabex.tang.data.RECEIPT_TYPE;
import com.mivabex.tang.data.ReceiptModel;
import com.mivabex.tang.data.RouteModel;
import com.mivabex.tang.data.UnReadModel;
import com.mivabex.tang.db.dao.MivabexNotificationDaoHelper;
import com.mivabex.tang.db.dao.ReceiptDaoHelper;
import com.mivabex.tang.db.table.MivabexNotification;
import com.mivabex.tang.net.APIError;
import com.mivabex.tang.net.BaseRequest;
import com.mivabex.tang.net.HttpRequestSender;
import com.mivabex.tang.net.api.ApiResponse;
import com.mivabex.tang.net.api.CancelReceiptRequest;
import com.mivabex.tang.net.api.GetReceiptDetailRequest;
import com.mivabex.tang.net.api.GetReceiptDetailResponse;
import com.mivabex.tang.net.api.PrintRequest;
import com.mivabex.tang.net.api.QueryRequest;
import com.mivabex.tang.net.api.QueryResponse;
import com.mivabex.tang.net.api.ResultResponse;
import com.mivabex.tang.report.ReportCode;
import com.mivabex.tang.report.ReportManager;
import com.mivabex.tang.ui.BaseActivity;
import com.mivabex.tang.ui.chat.ChatActivity;
import com.mivabex.tang.ui.chat.INewMessageCallback;
import com.mivabex.tang.ui.chat.UnreadMessageManager;
import com.mivabex.tang.view.CircleImageView;
import com.mivabex.tang.view.CustomAlertDialog;
import com.mivabex.tang.view.CustomMenu;
import com.mivabex.tang.view.CustomMenuItem;
import com.mivabex.tang.view.CustomProgressDialog;
import com.mivabex.tang.view.CustomTitleLayout;
import com.mivabex.tang.view.MenuItemCallBack;
import com.zxing.activity.CaptureActivity;

import common.utils.AppUtils;
import common.utils.DebugLog;
import common.utils.ToastUtil;
import common.view.pullrefresh.PullToRefreshBase;
import common.view.pullrefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

public class ReceiptDetailActivity extends BaseActivity implements OnClickListener,INewMessageCallback,MenuItemCallBack {
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_QUERY_RESULT = "query_result";
	public static final String EXTRA_REFRESH = "query_refresh";
	public static final String EXTRA_NOTIFY_ID = "notify_id";
	/**
	 * Printer id set only by show(Context,int,String); when present, the print button prints
	 * directly instead of opening the scanner.
	 */
	public static String EXTRA_CODE="code";
	/**
	 * Request code for the scanner started from the print button; onActivityResult matches on it.
	 */
	public static final int SCAN_REQUEST_CODE=1;
	private PullToRefreshScrollView scrollView;
	/**
	 * Bundle.getInt returns 0 when EXTRA_ID is absent, so parseData treats both 0 and -1 as query
	 * mode.
	 */
	private int id=-1;
	private CustomProgressDialog dialog;
	private View content;
	/**
	 * Current receipt; replaced by parseData and by every successful detail response, and read by
	 * almost every method below.
	 */
	private ReceiptModel model;
	private View postManInfo;
	private CircleImageView postManHead;
	private ImageView postManPhoneBt;
	private TextView postManName;
	private TextView postManPhone;
	private CircleImageView companyHead;
	private TextView companyName;
	private TextView mailNum;
	private LinearLayout receiverInfoLayout;
	private RelativeLayout receiverHeadLayout;
	private CircleImageView receiptInfoHead;
	private TextView receiverName;
	private TextView receiverPhone;
	private TextView receiverAddress;
	private LinearLayout routesList;
	private LinearLayout senderInfoLayout;
	private RelativeLayout senderHeadLayout;
	private CircleImageView senderInfoHead;
	private TextView senderName;
	private TextView senderPhone;
	private TextView senderAddress;
	TextView emptyView;
	private View routeLayout;
	private View receiverRouteLink;
	private View routeBottomDivider;
	private View routeLayoutBottomDivider;
	private View routeTopDivider;
	private View printBt;
	private ScrollView mScrollView;
	private View deleteView;
	/**
	 * Non-null means query mode. It decides which request doGetDetail sends and which branches
	 * setView, initRoute and onClick take.
	 */
	private QueryModel queryModel;
	private View tabBar;
	/**
	 * Filled by resetData from model, and read by initRoute to decide which address blocks and
	 * which route layout to show.
	 */
	private AddressModel senderModel;
	private AddressModel receiverModel;
	/**
	 * Set by resetData from the model's routing info; initRoute overwrites it in query mode and
	 * fills it with one synthetic entry when it is empty in id mode.
	 */
	private List<RouteModel> routes;
	private String code;
	/**
	 * Opens a stored receipt by id and also passes a printer id. A context that is not an Activity
	 * needs FLAG_ACTIVITY_NEW_TASK for startActivity to succeed.
	 */
	public static void show(Context context,int id, String code) {
		Intent intent = new Intent(context, ReceiptDetailActivity.class);
		intent.putExtra(EXTRA_ID, id);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_CODE, code);
		context.startActivity(intent);
	}
	public static void show(Context context,int id) {
		Intent intent = new Intent(context, ReceiptDetailActivity.class);
		intent.putExtra(EXTRA_ID, id);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	/**
	 * Opens query mode from a JSON QueryModel. The refresh flag is stored as 1 or 0 because
	 * initView reads it with getIntExtra and compares it to 1.
	 */
	public static void show(Context context,String queryResult, boolean isRefresh) {
		Intent intent = new Intent(context, ReceiptDetailActivity.class);
		intent.putExtra(EXTRA_QUERY_RESULT, queryResult);
		intent.putExtra(EXTRA_REFRESH, isRefresh ? 1 : 0);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt_detail_layout);
		title = (CustomTitleLayout) findViewById(R.id.title);
		parseData();
		if (isFinishing()) {
			return;
		}
		initView();
		UnreadMessageManager.getInstance().registerCallback(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		parseData();
		if (isFinishing()) {
			return;
		}
		initView();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UnreadMessageManager.getInstance().unRegisterCallback(this);
	}

	/**
	 * Builds the whole screen and can run more than once, from onCreate and from onNewIntent. The
	 * progress dialog made here is the one that doCancel and doPrint show and dismiss.
	 */
	private void initView() {
		dialog=new CustomProgressDialog(this);
		title.setLeftClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		scrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		mScrollView = scrollView.getRefreshableView();
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		content=MainApplication.mLayoutInflater.inflate(R.layout.receipt_detail_content_layout, null);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull-down always reloads through doGetDetail; pull-up is given an empty
				// handler.
				doGetDetail();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
			}
		});
		
		// initView runs again from onNewIntent, and a ScrollView accepts only one direct child.
		// The old content must be removed before the new one is added.
		mScrollView.removeAllViews();
		mScrollView.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The delete view starts visible. setView hides it in every branch except a sender's
		// receipt with status 0, so it stays visible only in that case or when no model is loaded.
		deleteView=findViewById(R.id.delete_layout);
		emptyView=(TextView) findViewById(R.id.empty_view);
		emptyView.setText("查询结果为空");
		emptyView.setVisibility(View.GONE);
		deleteView.setVisibility(View.VISIBLE);
		deleteView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CustomAlertDialog(ReceiptDetailActivity.this).setTitle("确认").setMessage("确定取消该运单?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancellation runs only after the user confirms; the negative
								// button just closes the dialog.
								doCancel();
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		
		// The chat entry stays hidden until setView decides from the identity and status whether
		// it may be shown.
		title.getRightLayout().setVisibility(View.INVISIBLE);
		title.setRightClickListener(new OnClickListener() {
			public void onClick(View v) {	
				// Chat is keyed by the receipt id, so the click does nothing until a model exists.
				if(model!=null){
					ReportManager.getInstance().addBehavior(ReportCode.DETAIL_CHAT);
					ChatActivity.show(ReceiptDetailActivity.this, model.getId());
				}
			}
		});
		// findViews must run after content has been added to the scroll view, because it looks the
		// content's views up through the activity's window.
		findViews();
		setView();
		// Id mode always starts a pull refresh, so the data stored on the device is reloaded at
		// once; query mode does so only when the caller passed isRefresh true.
		if(queryModel==null||getIntent().getIntExtra(EXTRA_REFRESH, -1)==1){
			scrollView.doPullRefreshing(true, 50);
		}
		// The notification extra is a long. The same value cast to int is used as the system
		// notification id, matching the cast in resetData's background task.
		long time=getIntent().getLongExtra(EXTRA_NOTIFY_ID, -1);
		if(time!=-1){
			MainApplication.notificationManager.cancel((int)time);
			MivabexNotificationDaoHelper.getInstance().updateHasRead(time);
		}

	}
	
	private void findViews() {
		postManInfo=findViewById(R.id.postman_info);
		postManHead=(CircleImageView) findViewById(R.id.postman_head);
		postManPhoneBt=(ImageView) findViewById(R.id.postman_phone_bt);
		postManName=(TextView) findViewById(R.id.postman_name);
		postManPhone=(TextView) findViewById(R.id.postman_phone);
		companyHead=(CircleImageView) findViewById(R.id.company_head);
		companyName=(TextView) findViewById(R.id.company_name);
		mailNum=(TextView) findViewById(R.id.mail_num);
		receiverInfoLayout=(LinearLayout) findViewById(R.id.receiver_info_layout);
		receiverHeadLayout=(RelativeLayout) findViewById(R.id.receiver_head_layout);
		receiptInfoHead=(CircleImageView) findViewById(R.id.receiver_info_head);
		receiverName=(TextView) findViewById(R.id.receiver_name);
		receiverPhone=(TextView) findViewById(R.id.receiver_phone);
		receiverAddress=(TextView) findViewById(R.id.receiver_address);
		routesList=(LinearLayout) findViewById(R.id.routes_list);
		senderInfoLayout=(LinearLayout) findViewById(R.id.sender_info_layout);
		senderHeadLayout=(RelativeLayout) findViewById(R.id.sender_head_layout);
		senderInfoHead=(CircleImageView) findViewById(R.id.sender_info_head);
		senderName=(TextView) findViewById(R.id.sender_name);
		senderPhone=(TextView) findViewById(R.id.sender_phone);
		senderAddress=(TextView) findViewById(R.id.sender_address);
		routeLayout=findViewById(R.id.route_layout);
		receiverRouteLink=findViewById(R.id.receiver_route_link);
		routeBottomDivider=findViewById(R.id.routes_bootom_divider);
		routeLayoutBottomDivider=findViewById(R.id.routes_layout_bootom_divider);
		routeTopDivider=findViewById(R.id.route_top_divider);
		printBt=findViewById(R.id.print_bt);
		tabBar=findViewById(R.id.tab_bar);
	}
	
	/**
	 * initHead, initGood and initRoute fill the content sections first, and the code after them
	 * sets the company, title and action controls. When model is null only those three section
	 * calls have any effect.
	 */
	private void setView() {
		initHead();
		initGood();
		initRoute();
		if(model!=null){
			if(model!=null&&model.getMail_num()!=null){
				mailNum.setText("运单号："+model.getMail_num());
			}
			// A fixed company name is shown when the model has no company name.
			if(model.getCompanyInfo()!=null&&!TextUtils.isEmpty(model.getCompanyInfo().getName())){
				 companyName.setText(model.getCompanyInfo().getName());
			}		
			else {
				companyName.setText("顺丰速运");
			}
			// Only a SENDER receipt with status 0 gets the chat entry (if a postman is named), the
			// delete view, the print tab bar and the unread badge.
			if(model!=null&&model.getIdentity()!=null&&model.getIdentity().equals("SENDER")){
				if(model!=null&&model.getStatus()==0){
					if(model.getPostman_info()!=null&&!TextUtils.isEmpty(model.getPostman_info().getName())){
						title.getRightLayout().setVisibility(View.VISIBLE);
					}
					deleteView.setVisibility(View.VISIBLE);
					tabBar.setVisibility(View.VISIBLE);
					printBt.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							CaptureActivity.show(ReceiptDetailActivity.this,SCAN_REQUEST_CODE, 1);
						}
					});
					printBt.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// An empty code means no printer id was passed in, so the scanner
							// opens and onActivityResult later passes the scanned id to doPrint.
							if(TextUtils.isEmpty(code)){
								CaptureActivity.show(ReceiptDetailActivity.this,SCAN_REQUEST_CODE, 1);
							}else{
								doPrint(code);
							}
						}
					});
					title.setRightButtonEnable(true);	
					// setView only shows the badge; hiding it when the count drops to zero is left
					// to onChange.
					UnReadModel unread=UnreadMessageManager.getInstance().getUnreadById(model.getId());
					if(unread!=null&&unread.count>0){
						title.getNewMessageView().setVisibility(View.VISIBLE);
						title.getNewMessageView().setText(unread.count+"");
					}
				}else{
					tabBar.setVisibility(View.GONE);
					title.getRightLayout().setVisibility(View.INVISIBLE);
					deleteView.setVisibility(View.GONE);
					title.getRightLayout().setVisibility(View.GONE);				
				}
			}else{
				if(queryModel==null){
					// In id mode a non-sender sees the chat entry only when the status is 2; in
					// query mode this step is skipped and the block below hides the entry.
					if(model!=null&&model.getIdentity()!=null&&model.getIdentity().equals("RECEIVER")&&model!=null&&model.getStatus()==2){
						title.getRightLayout().setVisibility(View.VISIBLE);
					}else{
						title.getRightLayout().setVisibility(View.INVISIBLE);
					}
				}				
				deleteView.setVisibility(View.GONE);

			}
			// Query mode overrides the choices above: no postman block, no delete view, and a
			// right click listener that does nothing. When com_img_url is empty the icon URL is
			// built from the company code, e.g. code "abc" gives HOST +
			// "/static/express_icon/abc.png".
			if(queryModel!=null){
				postManInfo.setVisibility(View.GONE);
				if(TextUtils.isEmpty(queryModel.com_img_url)){
					companyHead.setUrl(BaseRequest.HOST+"/static/express_icon/"+queryModel.com_code+".png", AppEnv.DEFAULT_HEAD_COMPANY);
				}else{
					companyHead.setUrl(queryModel.com_img_url, AppEnv.DEFAULT_HEAD_COMPANY);
				}
				companyName.setText(queryModel.com_name);
				title.getRightLayout().setVisibility(View.INVISIBLE);
				title.setRightClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
				deleteView.setVisibility(View.GONE);
			}else{

				// Id mode always shows a bundled logo drawable rather than a downloaded company
				// icon.
				companyHead.setImageResource(R.drawable.sf_logo);
				// The postman block appears only when the postman has a non-empty name; otherwise
				// it is hidden.
				if(model.getPostman_info()!=null&&!TextUtils.isEmpty(model.getPostman_info().getName())){
					postManInfo.setVisibility(View.VISIBLE);
					postManHead.setUrl(model.getPostman_info().getHead_img_url(), AppEnv.DEFAULT_HEAD_POSTMAN);
					postManName.setText(model.getPostman_info().getName());
					postManPhone.setText("联系方式:"+model.getPostman_info().getPhone());
					postManPhoneBt.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ReportManager.getInstance().addBehavior(ReportCode.DETAIL_CALL);	
							// The activity is passed as the MenuItemCallBack, so Obtain builds
							// each item's view. The 1 given to the dial item is the value that
							// onClick's case 1 tests.
							CustomMenu menu=new CustomMenu(ReceiptDetailActivity.this, ReceiptDetailActivity.this);
							List<CustomMenuItem> itemList=new ArrayList<>();
							itemList.add(new CustomMenuItem("拨打:"+model.getPostman_info().getPhone(),1));
							itemList.add(new CustomMenuItem("取消",2));
							menu.setMenuList(itemList);
							menu.show();
						}
					});
				}else{
					postManInfo.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The current account's avatar goes on the side that matches the identity, and the other side
	 * uses the counterpart's head URL. Any identity other than SENDER is treated as receiver. With
	 * no model or an empty identity nothing is set.
	 */
	private void initHead() {
		if(model!=null&&!TextUtils.isEmpty(model.getIdentity())){
			if(model.getIdentity().equals("SENDER")){
				senderInfoHead.setUrl(AccountManager.getInstance().getAccount().getHeadUrl(), AppEnv.DEFAULT_HEAD_USER);
				if(model.getReceiver()!=null){
					receiptInfoHead.setUrl(model.getReceiver().getHead_url(), AppEnv.DEFAULT_HEAD_USER);
				}
			}else{
				
				receiptInfoHead.setUrl(AccountManager.getInstance().getAccount().getHeadUrl(), AppEnv.DEFAULT_HEAD_USER);
				if(model.getSender()!=null){
					senderInfoHead.setUrl(model.getSender().getHead_url(), AppEnv.DEFAULT_HEAD_USER);
				}
			}
		}
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 1:
			if(queryModel!=null){
				Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+queryModel.com_phone));
				startActivity(intent);
			}else{
				if(model.getPostman_info()!=null&&model.getPostman_info().getPhone()!=null){
					Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+model.getPostman_info().getPhone()));
					startActivity(intent);
				}
			}
			
			break;

		default:
			break;
		}
	}

	
	
	/**
	 * Chooses the mode, sets model and queryModel, then hands model to resetData. A parse
	 * exception is swallowed, so bad JSON is handled like a missing result: the activity finishes
	 * with a toast and returns before code or the derived fields change.
	 */
	private void parseData() {
		Bundle bundle=getIntent().getExtras();
		id=bundle.getInt(EXTRA_ID);
		String queryResult=bundle.getString(EXTRA_QUERY_RESULT);
		DebugLog.v(EXTRA_ID, ""+id);
		if(id==-1||id==0){		
			try {
				queryModel= AppUtils.gson.fromJson(queryResult, QueryModel.class);
			} catch (Exception e) {
			}			
			if(queryModel==null){
				finish();
				ToastUtil.showToast("运单不存在", Toast.LENGTH_SHORT);
				return;
			}
			title.setMidText("查询结果");		
			// In query mode model is derived from the query result, so setView and initRoute can
			// use the same model-based code for both modes.
			model=queryModel.toReceiptModel();
		}else{
			title.setMidText("运单详情");
			queryModel=null;
			// Id mode clears queryModel so that a reused activity (onNewIntent) does not stay in
			// query mode.
			model=ReceiptDaoHelper.getInstance().query(id);
		}
		code=getIntent().getStringExtra(EXTRA_CODE);
		resetData(model);
	}

	/**
	 * A null model leaves the previous model, senderModel, receiverModel and routes untouched. In
	 * id mode a background task marks this receipt's notifications as read and then, on the UI
	 * thread, cancels each system notification by its time value cast to int.
	 */
	private void resetData(ReceiptModel model) {
		if(model!=null){
			this.model=model;
			senderModel=model.getSender();
			receiverModel=model.getReceiver();
			routes=model.getRouting_info();
			if(queryModel==null){
				new AsyncTask<Void, Void, List<MivabexNotification>>(){
	
					@Override
					protected List<MivabexNotification> doInBackground(Void... params) {
						MivabexNotificationDaoHelper.getInstance().updateHasReadById(id);
						return MivabexNotificationDaoHelper.getInstance().queryAllById(id);
					}
					
					@Override
					protected void onPostExecute(List<MivabexNotification> result) {
						if(result!=null&&result.size()>0){
							for(MivabexNotification mivabexNotification:result){
								MainApplication.notificationManager.cancel((int)mivabexNotification.time);
							}
						}
						
					}
					
				}.execute();
			}
		}		
	}

	private void initGood() {
	}

	/**
	 * Both phone fields are always hidden even though their text is set. The empty view is hidden
	 * as soon as either address block or any route exists.
	 */
	private void initRoute() {
		senderPhone.setVisibility(View.GONE);
		receiverPhone.setVisibility(View.GONE);
		if(senderModel==null){
			senderInfoLayout.setVisibility(View.GONE);
		}else{
			emptyView.setVisibility(View.GONE);
			senderInfoLayout.setVisibility(View.VISIBLE);
			senderAddress.setText(senderModel.getCity()+" "+senderModel.getAddress());
			senderName.setText(senderModel.getName());
			senderPhone.setText(senderModel.getPhone());
		}
		
		if(receiverModel==null){
			receiverInfoLayout.setVisibility(View.GONE);
		}else{
			emptyView.setVisibility(View.GONE);
			receiverInfoLayout.setVisibility(View.VISIBLE);
			receiverName.setText(receiverModel.getName());
			receiverAddress.setText(receiverModel.getCity()+" "+receiverModel.getAddress());
			receiverPhone.setText(receiverModel.getPhone());		
		}
		
		routeLayout.setVisibility(View.VISIBLE);
		
		if(queryModel!=null){
			routes=queryModel.result;
		}
		// Id mode with no routing info shows one synthetic entry, stamped with the order's create
		// time, so a new order never shows an empty route list.
		if((routes==null||routes.size()==0)&&queryModel==null&&model!=null){
			routes=new ArrayList<>();
			RouteModel route=new RouteModel();
			route.message="下单成功";
			route.time=model.getCreate_time();
			routes.add(route);
		}
		// Clearing the old rows first stops repeated setView calls (after each refresh) from
		// adding duplicate rows.
		routesList.removeAllViews();
		if(routes!=null&&routes.size()!=0){
			emptyView.setVisibility(View.GONE);
			routeTopDivider.setVisibility(View.VISIBLE);
			routesList.setVisibility(View.VISIBLE);
			// Query results, and receipts with no addresses, use a plain timeline. For three
			// routes: row 0 gets top and bottom links and is not marked current, rows 1 and 2 get
			// only a top link, and row 2 also hides its divider. The bottom dividers are shown.
			if(queryModel!=null||(senderModel==null&&receiverModel==null)){
				for(int i=0;i<routes.size();i++){
					RouteView view=new RouteView(LayoutInflater.from(this).inflate(R.layout.route_detail_item, null));
					view.setContent(routes.get(i).getMessage(), routes.get(i).getTime());
					if(i==0){
						view.setCurrent(false);
						view.setBottomLink();
						view.setTopLink();
					}else{
						view.setTopLink();
					}
					if(i==routes.size()-1){
						view.hideDivider();
					}
					routesList.addView(view.getRootView());
				}
				routeBottomDivider.setVisibility(View.VISIBLE);
				routeLayoutBottomDivider.setVisibility(View.VISIBLE);
			}else if(model!=null){		
				// The address-linked timeline marks the first row current only for a sender.
				// Status 3 adds a top link to that row and shows the link to the receiver block.
				// Every row gets a bottom link, and the bottom dividers are hidden.
				for(int i=0;i<routes.size();i++){
					RouteView view=new RouteView(LayoutInflater.from(this).inflate(R.layout.route_detail_item, null));
					view.setContent(routes.get(i).getMessage(), routes.get(i).getTime());
					if(i==0){
						if(model.getIdentity()!=null&&model.getIdentity().equals("SENDER")){
							view.setCurrent(true);
						}else{
							view.setCurrent(false);
						}									
						if(model.getStatus()==3){
							view.setTopLink();
							receiverRouteLink.setVisibility(View.VISIBLE);
						}	
					}else{
						view.setTopLink();
					}							
					view.setBottomLink();
					routesList.addView(view.getRootView());
				}
				routeBottomDivider.setVisibility(View.GONE);
				routeLayoutBottomDivider.setVisibility(View.GONE);
			}						
		}else{
			routesList.setVisibility(View.GONE);
			routeTopDivider.setVisibility(View.GONE);
			routeBottomDivider.setVisibility(View.GONE);
			routeLayoutBottomDivider.setVisibility(View.GONE);
		}		

	}
	
	
	/**
	 * Each listener, success or error, calls onPullDownRefreshComplete, so the refresh indicator
	 * stops even when a response brings no usable data.
	 */
	public void doGetDetail() {
		if (queryModel==null) {
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error instanceof APIError) {
						APIError apiError = (APIError) error;
						ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
					} else {
						AppUtils.checkHttpResponseNetworkError(error);
						
					}
					scrollView.onPullDownRefreshComplete();
				}
			};

			Response.Listener<GetReceiptDetailResponse> httpListener = new Response.Listener<GetReceiptDetailResponse>() {
				@Override
				public void onResponse(GetReceiptDetailResponse response) {
					// A response without a mail number leaves the screen and the database
					// unchanged.
					if(response!=null&&response.getOrder_info()!=null&&!TextUtils.isEmpty(response.getOrder_info().getMail_num())){
						// All stored rows for this id are replaced. The receipt is saved under the
						// ALL type, and an unfinished sender receipt (status 0) is saved a second
						// time under WAITING, so it appears in both lists.
						ReceiptDaoHelper.getInstance().deleteById(id);
						response.getOrder_info().setType(RECEIPT_TYPE.ALL.getCode());
						ReceiptDaoHelper.getInstance().insert(response.getOrder_info());
						if(response.getOrder_info().getStatus()==0&&response.getOrder_info().getIdentity()!=null&&response.getOrder_info().getIdentity().equals("SENDER")){
							response.getOrder_info().setType(RECEIPT_TYPE.WAITING.getCode());
							ReceiptDaoHelper.getInstance().insert(response.getOrder_info());
						}
						model=response.getOrder_info();
						resetData(model);
						setView();
					}
					scrollView.onPullDownRefreshComplete();
					
				}
			};
			GetReceiptDetailRequest request = new GetReceiptDetailRequest(httpListener,
					errorListener,new TypeToken<ApiResponse<GetReceiptDetailResponse>>(){}.getType());
			request.id = id;
			HttpRequestSender.getInstance().send(request);
		} else {
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (error instanceof APIError) {
						APIError apiError = (APIError) error;
						ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
					} else {
						AppUtils.checkHttpResponseNetworkError(error);
						
					}
					scrollView.onPullDownRefreshComplete();
				}
			};

			Response.Listener<QueryResponse> listener = new Response.Listener<QueryResponse>() {
				@Override
				public void onResponse(QueryResponse response) {
					if(response!=null){
						// Query mode reads its display data from queryModel, so the first result's
						// icon URL, routes and company phone are copied into it before setView. An
						// empty list shows the empty view instead.
						if(response.list==null||response.list.size()==0){
							emptyView.setVisibility(View.VISIBLE);
						}else{
							ReceiptModel model=response.list.get(0).toReceiptModel();
							if(!TextUtils.isEmpty(model.getCompanyInfo().getHeadUrl())){
								queryModel.com_img_url=model.getCompanyInfo().getHeadUrl();
							}
							if(model.getRouting_info()!=null){
								emptyView.setVisibility(View.GONE);
								queryModel.result=model.getRouting_info();
							}else{
								emptyView.setVisibility(View.VISIBLE);
							}
							queryModel.com_phone=model.getCompanyInfo().getPhone();
							setView();
							// The first result is saved to the query history through a
							// DbOpHandlerThread message rather than a direct database call here.
							DbOpHandlerThread.getInstance().sendMessage(DbOpHandlerThread.getInstance().ObtainMessage(DbOpType.INSERT_QUERY_HISTORY, new DbOpParam(null, response.list.get(0))));
						}
					}
					scrollView.onPullDownRefreshComplete();
				}
			};

			QueryRequest request = new QueryRequest(listener,
					errorListener,new TypeToken<ApiResponse<QueryResponse>>(){}.getType());
			// The refresh repeats the original query with the same mail number and company code.
			request.mail_num = queryModel.mail_num;
			request.com_code = queryModel.com_code;
			HttpRequestSender.getInstance().send(request);
		}
	}

	
	/**
	 * The progress dialog stays up until a response or an error arrives. On success the local row
	 * is deleted and an "action_delete" broadcast carries the id to other receivers before this
	 * screen closes.
	 */
	private void doCancel() {
		dialog.getDialog().show();
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);	
				}
				dialog.getDialog().dismiss();
			}
		};

		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
			@Override
			
			public void onResponse(ResultResponse response) {
				if(response!=null){
					dialog.getDialog().dismiss();
					ToastUtil.showToast("运单已被取消", Toast.LENGTH_SHORT);
					ReceiptDaoHelper.getInstance().deleteById(id);
					Intent intent=new Intent("action_delete");
					intent.putExtra(EXTRA_ID, id);
					sendBroadcast(intent);
					finish();
				}
			}
		};

		CancelReceiptRequest request = new CancelReceiptRequest(listener,
				errorListener,new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
		request.id = id;
		HttpRequestSender.getInstance().send(request);
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCAN_REQUEST_CODE:			
			if(resultCode==RESULT_OK){
				if(TextUtils.isEmpty(data.getStringExtra("message"))){
					ToastUtil.showToast("扫描失败", Toast.LENGTH_SHORT);
				}else{
					doPrint(data.getStringExtra("message"));
				}			
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 打印
	 */
	private void doPrint(String printerId) {
		// The order id is this receipt's id, and the printer id comes from EXTRA_CODE or from a
		// scan. Success only shows a please-wait toast and closes the dialog.
		dialog.getDialog().show();
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof APIError) {
					APIError apiError = (APIError) error;
					ToastUtil.showToast(apiError.getErrorMessage(), Toast.LENGTH_SHORT);
				} else {
					AppUtils.checkHttpResponseNetworkError(error);	
				}
				dialog.getDialog().dismiss();
			}
		};

		Response.Listener<ResultResponse> listener = new Response.Listener<ResultResponse>() {
			@Override
			public void onResponse(ResultResponse response) {
				ToastUtil.showToast("正在打印，请稍后", Toast.LENGTH_SHORT);
				dialog.getDialog().dismiss();
			}
		};

		PrintRequest request = new PrintRequest(listener,
				errorListener,new TypeToken<ApiResponse<ResultResponse>>(){}.getType());
		request.order_id = id;
		request.printer_id = printerId;
		HttpRequestSender.getInstance().send(request);
	
	}

	@Override
	public void onChange() {
		if(model!=null){
			UnReadModel unread=UnreadMessageManager.getInstance().getUnreadById(model.getId());
			if(unread!=null&&unread.count>0){
				title.getNewMessageView().setVisibility(View.VISIBLE);
				title.getNewMessageView().setText(unread.count+"");
			}else{
				title.getNewMessageView().setVisibility(View.GONE);
			}
		}
	}
	@Override
	public View Obtain(CustomMenuItem item,LayoutInflater layoutInflater) {
		TextView tv=new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(18);
		tv.setTextColor(MainApplication.getContext().getResources().getColor(R.color.edit_text));
		tv.setText(item.getTitle());
		tv.setBackgroundResource(R.drawable.menu_item_bg);
		tv.setClickable(true);
		return tv;
	}
	
}
