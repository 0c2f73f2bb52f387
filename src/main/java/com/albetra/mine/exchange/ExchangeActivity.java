/*
 * Shows the detail screen for one points-exchange item, collects up to three typed fields from the
 * user and posts them to the server. onCreate restores `from` and the entity from saved state or
 * the launching intent, then creates the request queue, progress dialog and handler before
 * initView finds the views and initLayout fills them. The exchange button validates the visible
 * fields through check, then httpPost queues a request. Its listener forwards success or error to
 * the handler, which dismisses the dialog and either returns the new totals as the activity result
 * or shows a toast.
 */
package com.albetra.mine.exchange;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.ByteJsonRequest;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.ExchangeEntity;
import com.albetra.entity.ExchangeScoreEntity;
import com.albetra.skin.GlobalSkin;
import com.albetra.util.TextVerifyUtil;
import com.albetra.view.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends BaseActionBarActivity {
	/**
	 * Message codes that the request listener sends to handler, and that handleMessage switches
	 * on.
	 */
	private final int ERROR=200;
	private final int HTTP_SUCC=201;
	private Handler handler;
	private RequestQueue mQueue;
	private ExchangeEntity entity;        //兑换实体类
	private ExchangeScoreEntity scoreEntity;  //兑换次分类实体类
	/**
	 * Also used as the request tag, so cancelAll(from) in the dismiss listener cancels requests
	 * queued with the same value.
	 */
	private int from=0; //1:积分券界面  0：非积分券界面
	private ImageView icon;
	private TextView exchangeTypeName;
	private LinearLayout para2Layout;
	private LinearLayout para3Layout;
	private TextView para1Tv;
	private TextView para2Tv;
	private TextView para3Tv;
	private EditText para1Et;
	private EditText para2Et;
	private EditText para3Et;
	private TextView explain;
	private View line;
	private View line2;
	private Button exchange;
	private LinearLayout enterLayout;
	/**
	 * Field labels copied from the entity in initLayout; an empty label means the field is hidden
	 * and the click handler never reads its EditText.
	 */
	private String para1=null;
	private String para2=null;
	private String para3=null;
	//进度圈圈
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.exchange_detail)));
		// On recreation the copies written by onSaveInstanceState take precedence over the intent
		// extras; either path must yield a non-null entity, because initLayout dereferences it at
		// once.
		if(savedInstanceState!=null){
			from=savedInstanceState.getInt("from");
			entity=(ExchangeEntity)savedInstanceState.getSerializable("entity");
		}else{
			from=getIntent().getIntExtra("from", 0);
			entity=(ExchangeEntity)getIntent().getSerializableExtra("entity");
		}
		mQueue= FMutils.newRequestQueue(this);
		dialog=new ProgressDialog(this);
		// initView must run before initLayout, which writes into the views it finds.
		initHandler();
		initView();
		initLayout();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt("from", from);
		outState.putSerializable("entity", entity);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void changeSkin() {
		explain.setTextColor(Color.parseColor(GlobalSkin.getInstance()
                .getSkin().baseColor));
		exchange.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			exit();
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("HandlerLeak") 
	private void initHandler(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
				case ERROR:
					// Dismissing the dialog also fires the dismiss listener set in httpPost, which
					// cancels requests tagged with from.
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_ON) {
						Toast.makeText(ExchangeActivity.this, getString(R.string.exchange_fail), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ExchangeActivity.this, getString(R.string.home_offline_mode), Toast.LENGTH_SHORT).show();
					}
					break;
				case HTTP_SUCC:
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					JSONObject json=(JSONObject) msg.obj;
					// Stays 0 if resCode is missing or not an int, so such a response takes the
					// success branch.
					int code=0;
					try {
						code=json.getInt("resCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(code==0){
						// Each total falls back to 0 when its key cannot be read as an int.
						int point=0;  //兑换成功后新的积分总数
						int score=0; //兑换成功后，新的积分券总数
						try {
							point=json.getInt("points");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// score is read only for the score-coupon flow; for from 0 the result
						// carries score 0.
						if(from==1){
							try {
								score=json.getInt("score");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The caller receives RESULT_OK with both totals, for example point 120
						// and score 0 after an ordinary exchange.
						Intent intent=new Intent();
						intent.putExtra("point", point);
						intent.putExtra("score", score);
						setResult(Activity.RESULT_OK, intent);
						exit();
					}else{
						String errmsg=null;
						try {
							errmsg=json.getString("errmsg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A non-empty server errmsg is shown as is; otherwise the generic failure
						// text is used.
						if(!TextUtils.isEmpty(errmsg)){
							Toast.makeText(ExchangeActivity.this, errmsg, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(ExchangeActivity.this, getString(R.string.exchange_fail), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initView(){
		icon=(ImageView)findViewById(R.id.image_icon);
		exchangeTypeName=(TextView)findViewById(R.id.text_exchange_type_name);
		para2Layout=(LinearLayout)findViewById(R.id.llayout_para2);
		para3Layout=(LinearLayout)findViewById(R.id.llayout_para3);
		para1Tv=(TextView)findViewById(R.id.text_para1);
		para2Tv=(TextView)findViewById(R.id.text_para2);
		para3Tv=(TextView)findViewById(R.id.text_para3);
		para1Et=(EditText)findViewById(R.id.et_para1);
		para2Et=(EditText)findViewById(R.id.et_para2);
		para3Et=(EditText)findViewById(R.id.et_para3);
		explain=(TextView)findViewById(R.id.text_explain);
		explain.setTextColor(Color.parseColor(GlobalSkin.getInstance()
                .getSkin().baseColor));
		line=findViewById(R.id.line);
		line2=findViewById(R.id.line2);
		exchange=(Button)findViewById(R.id.btn_exchange);
		exchange.setBackgroundColor(Color.parseColor(GlobalSkin.getInstance().getSkin().baseColor));
		enterLayout=(LinearLayout)findViewById(R.id.llayout_enter);
	}

	private void initLayout(){
		// With from 0, typeid 1 to 5 picks the icon and title, and types 2 and 5 share the same
		// icon; any other typeid leaves iconBitmap null, so the ImageView gets a null bitmap and
		// the title keeps its layout text.
		int type=entity.getTypeid();
		Bitmap iconBitmap=null;
		if(from==0){
			switch (type) {
			case 1:
				iconBitmap=FmTmApplication.getInstance().getLoader()
				.loadCircle(R.mipmap.exchange_phone, FmTmApplication.getInstance()
						.getDensity());
				exchangeTypeName.setText(getString(R.string.exchange_charge));
				break;
			case 2:
				iconBitmap=FmTmApplication.getInstance().getLoader()
				.loadCircle(R.mipmap.exchange_alipay, FmTmApplication.getInstance()
						.getDensity());
				exchangeTypeName.setText(getString(R.string.exchange_alipay_card));
				break;
			case 3:
				iconBitmap=FmTmApplication.getInstance().getLoader()
				.loadCircle(R.mipmap.exchange_qq, FmTmApplication.getInstance()
						.getDensity());
				exchangeTypeName.setText(getString(R.string.exchange_qq));
				break;
			case 4:
				iconBitmap=FmTmApplication.getInstance().getLoader()
				.loadCircle(R.mipmap.exchange_shop_card, FmTmApplication.getInstance()
						.getDensity());
				exchangeTypeName.setText(getString(R.string.exchange_shopping_card));
				break;
			case 5:
				iconBitmap=FmTmApplication.getInstance().getLoader()
				.loadCircle(R.mipmap.exchange_alipay, FmTmApplication.getInstance()
						.getDensity());
				exchangeTypeName.setText(getString(R.string.exchange_alipay_cash));
				break;
			default:
				break;
			}
		}else{
			iconBitmap=FmTmApplication.getInstance().getLoader()
			.loadCircle(R.mipmap.exchange_score, FmTmApplication.getInstance()
					.getDensity());
			exchangeTypeName.setText(getString(R.string.score_exchange));
		}
		icon.setImageBitmap(iconBitmap);
		// Fields cascade: para2 is considered only when para1 is non-empty, and para3 only when
		// para2 is non-empty and from is 1. Hiding one level hides every level below it.
		para1=entity.getPara1();
		if(TextUtils.isEmpty(para1)){
			enterLayout.setVisibility(View.GONE);
		}else{
			enterLayout.setVisibility(View.VISIBLE);
			para1Tv.setText(para1);
			para1Et.setHint(String.format(getString(R.string.please_enter), para1));
			setInputType(para1Et, entity.getPara1check());
			para2=entity.getPara2();
			if(TextUtils.isEmpty(para2)){
				line.setVisibility(View.GONE);
				para2Layout.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				para3Layout.setVisibility(View.GONE);
			}else{
				line.setVisibility(View.VISIBLE);
				para2Layout.setVisibility(View.VISIBLE);
				para2Tv.setText(para2);
				para2Et.setHint(String.format(getString(R.string.please_enter), para2));
				setInputType(para2Et, entity.getPara2check());
				if(from==1){
					// This cast requires that a from-1 caller pass an ExchangeScoreEntity;
					// scoreEntity is assigned only here, and the para3 branch of the click handler
					// depends on it.
					scoreEntity=(ExchangeScoreEntity)entity;
					para3=scoreEntity.getPara3();
					if(TextUtils.isEmpty(para3)){
						line2.setVisibility(View.GONE);
						para3Layout.setVisibility(View.GONE);
					}else{
						line2.setVisibility(View.VISIBLE);
						para3Layout.setVisibility(View.VISIBLE);
						para3Tv.setText(para3);
						para3Et.setHint(String.format(getString(R.string.please_enter), para3));
						setInputType(para3Et, scoreEntity.getPara3check());
					}
				}else{
					line2.setVisibility(View.GONE);
					para3Layout.setVisibility(View.GONE);
				}
			}
		}
		explain.setText(entity.getExplain());
		exchange.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Hidden or blank fields are sent as empty strings.
				String para1Text="";
				String para2Text="";
				String para3Text="";
				// An empty para1 means the whole entry area is hidden, so the request goes out
				// with three empty strings.
				if(!TextUtils.isEmpty(para1)){
					boolean valid=true;
					// When para1Et is blank, para2 and para3 are never read or checked; only
					// para1's optional flag decides. For example, an optional blank para1 sends
					// three empty strings even if para2 holds text.
					if(!TextUtils.isEmpty(para1Et.getText())){
						para1Text=para1Et.getText().toString().trim();
						valid=check(para1,para1Text,entity.getPara1check());
						if(!TextUtils.isEmpty(para2)){
							if(!TextUtils.isEmpty(para2Et.getText())){
								para2Text=para2Et.getText().toString().trim();
								// valid stays true only while every field checked so far has passed. A
								// failed check has already shown its own toast.
								if((valid==true)&&(check(para2,para2Text,entity.getPara2check())==true)){
									valid=true;
								}else{
									valid=false;
								}
								// para3 is non-empty only on the from-1 path of initLayout, so
								// scoreEntity is set whenever this branch runs.
								if(!TextUtils.isEmpty(para3)){
									if(!TextUtils.isEmpty(para3Et.getText())){
										para3Text=para3Et.getText().toString().trim();
										if((valid==true)&&(check(para3,para3Text,scoreEntity.getPara3check())==true)){
											valid=true;
										}else{
											valid=false;
										}
									}else{
										// An optional flag of 0 marks the field as required; any
										// other value lets it be blank.
										if(scoreEntity.getPara3optional()==0){
											valid=false;
											Toast.makeText(ExchangeActivity.this, para3+getString(R.string.can_not_be_null), Toast.LENGTH_SHORT).show();
										}
									}

								}
							}else{
								if(entity.getPara2optional()==0){
									valid=false;
									Toast.makeText(ExchangeActivity.this, para2+getString(R.string.can_not_be_null), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}else{
						if(entity.getPara1optional()==0){
							valid=false;
							Toast.makeText(ExchangeActivity.this, para1+getString(R.string.can_not_be_null), Toast.LENGTH_SHORT).show();
						}
					}
					// A false valid means a toast explaining the failure has already been shown.
					if(valid==true){
						httpPost(para1Text,para2Text,para3Text);
					}
				}else{
					httpPost(para1Text,para2Text,para3Text);
				}
			}
		});
	}

	/**
	 * Returns true when text passes the rule named by checkNo: 1 uses isNumber, 2 uses
	 * isNumberOrCharacter, 3 uses isEmail, and 4 accepts text passing either isEmail or isNumber.
	 * Any other value, including 0, accepts anything. On failure it shows a toast made of the
	 * label plus the rule's message.
	 */
	private boolean check(String label,String text,int checkNo){
		boolean returnValue=false;
		switch (checkNo) {
		case 1:
			if(TextVerifyUtil.isNumber(text)==false){
				Toast.makeText(this, label+getString(R.string.must_number), Toast.LENGTH_SHORT).show();
			}else{
				returnValue=true;
			}
			break;
		case 2:
			if(TextVerifyUtil.isNumberOrCharacter(text)==false){
				Toast.makeText(this, label+getString(R.string.must_number_or_character), Toast.LENGTH_SHORT).show();
			}else{
				returnValue=true;
			}
			break;
		case 3:
			if(TextVerifyUtil.isEmail(text)==false){
				Toast.makeText(this, label+getString(R.string.must_email), Toast.LENGTH_SHORT).show();
			}else{
				returnValue=true;
			}
			break;
		case 4:
			if((TextVerifyUtil.isEmail(text)==false)&&(TextVerifyUtil.isNumber(text)==false)){
				Toast.makeText(this, label+getString(R.string.must_email_or_number), Toast.LENGTH_SHORT).show();
			}else{
				returnValue=true;
			}
			break;
		default:
			returnValue=true;
			break;
		}
		return returnValue;
	}

	private void setInputType(EditText editText,int checkNo){
		// Only rules 1 and 3 change the keyboard. Rules 2 and 4 keep the input type from the
		// layout, so check still has to enforce them.
		switch (checkNo) {
		case 1:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case 3:
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		default:
			break;
		}
	}
	private void httpPost(String para1Text,String para2Text,String para3Text){
		String requestName=null;
		String content=null;
		// The body is built by string concatenation: typeid and exchangeid go in as bare numbers,
		// while user text goes through JSONObject.quote so quotes and backslashes are escaped. The
		// score request drops typeid and adds para3.
		if(from==0){
			requestName="pointsExchange";//普通积分兑换
			content="{\"typeid\":"+entity.getTypeid()+",\"exchangeid\":"+entity.getExchangeid()+",\"para1\":"+JSONObject.quote(para1Text)+",\"para2\":"+JSONObject.quote(para2Text)+"}";
		}else{
			requestName="scoreExchange";//积分券兑换
			content="{\"exchangeid\":"+entity.getExchangeid()+",\"para1\":"+JSONObject.quote(para1Text)+",\"para2\":"+JSONObject.quote(para2Text)+",\"para3\":"+JSONObject.quote(para3Text)+"}";
		}
		// Set again on every submit; any dismissal cancels queued requests tagged with from,
		// including the one the handler performs after a response.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				mQueue.cancelAll(from);
			}
		});
		ByteJsonRequest request = new ByteJsonRequest(
				ExchangeActivity.this,
				requestName,
				content,
				FmTmApplication.getInstance().getFMUtil(),
				100,
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
						// Guarded so a second submit while a request is pending does not show the
						// dialog again.
						if(!dialog.isShowing()){
							dialog.show();
						}
					}
					@Override
					public void onSuccess(JSONObject json) {
						// The callbacks only post messages; all view work and dialog dismissal
						// happen in handleMessage on the handler's thread.
						handler.obtainMessage(
								HTTP_SUCC, json).sendToTarget();
					}
					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						handler.sendEmptyMessage(ERROR); 
					}
				});
		// The tag must equal the value passed to cancelAll in the dismiss listener for
		// cancellation to reach this request.
		request.setTag(from);
		request.setForceUpdate(true);
		mQueue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
}
