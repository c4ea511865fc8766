/*
 * Shows and edits the signed-in user's account: nickname, gender, avatar and bound login methods,
 * all read from the shared AppData user. onCreate fills the views from that user, then lets extras
 * from a QQ, WeChat or Sina sign-in override the nickname and gender text. onResume re-reads the
 * nickname, and onPause sends nickname and gender to the server when either has changed. The
 * avatar flow runs the camera or gallery, then the system cropper, then a background upload whose
 * outcome comes back through the handler to refresh the user and the views. The static imageUri
 * and the temp file carry the image between these activity results.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.RequestManager;
import com.android.http.RequestManager.RequestListener;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.topic.ImagePagerActivity;
import com.fenvarex.tingshu.ui.CircleImageView;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.util.UploadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

//账号设置 页面
public class AccountSettingActivity extends Activity implements OnClickListener {

	/**
	 * Message codes read by handler; uploadDone carries the server's JSON reply in obj, while
	 * uploadFail carries nothing that is read.
	 */
	public static final int uploadDone = 0;
	public static final int uploadFail = 1;
	
	/**
	 * Last decoded avatar bitmap; the crop step recycles it once it has been saved to a file, so
	 * it holds no drawable image after that.
	 */
	private Bitmap bitmap;
	private TextView textView_alia;
	/**
	 * Where the camera writes its photo and the cropper writes its result. Because it is static,
	 * it stays set between startActivityForResult and onActivityResult even across activity
	 * instances.
	 */
	private static Uri imageUri = null;
	/**
	 * Set by the gender dialog when the pick differs from the stored value; onPause also ORs in a
	 * nickname difference, sends the update, then clears it.
	 */
	private Boolean isChanged = false;
	/**
	 * One shared temp file: the camera writes here and the cropper overwrites it, so the cropped
	 * image replaces the raw photo in place.
	 */
	private static final String IMAGE_FILE_LOCATION = "file://"
			+ Environment.getExternalStorageDirectory().getPath() + "/temps.jpg";// 用于保存拍照图片的uri
	CircleImageView imageButton_touxiang;

	Bitmap headImges = null;// 头像图片

	/**
	 * Request codes for camera, gallery and crop results; they only need to differ so that
	 * onActivityResult can tell the results apart.
	 */
	private final int CAMERA_WITH_DATA = 3023;

	private final int PHOTO_PICKED_WITH_DATA = 3021;

	private final int CROP_WITH_DATA = 3024;
	
	/**
	 * Every row is routed to onClick below, except the back and player buttons, which get their
	 * own listeners.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_accountsetting);
    	
    	//init
    	sexTv = (TextView)findViewById(R.id.textView_gender);
    	textView_alia = (TextView)findViewById(R.id.textView_alia);
    	
    	RelativeLayout RelativeLayout_touxiang = (RelativeLayout)findViewById(R.id.RelativeLayout_touxiang);
    	RelativeLayout_touxiang.setOnClickListener(this);

    	textView_alia.setOnClickListener(this);
    	 
    	RelativeLayout RelativeLayout_gender = (RelativeLayout)findViewById(R.id.RelativeLayout_gender);
    	RelativeLayout_gender.setOnClickListener(this);
    	
    	RelativeLayout RelativeLayout_mowang = (RelativeLayout)findViewById(R.id.RelativeLayout_mowang);
    	RelativeLayout_mowang.setOnClickListener(this);
    	
    	RelativeLayout RelativeLayout_weixin = (RelativeLayout)findViewById(R.id.RelativeLayout_weixin);
    	RelativeLayout_weixin.setOnClickListener(this);
    	
    	RelativeLayout RelativeLayout_QQ = (RelativeLayout)findViewById(R.id.RelativeLayout_QQ);
    	RelativeLayout_QQ.setOnClickListener(this);
    	
    	//头像图片
    	imageButton_touxiang = (CircleImageView)findViewById(R.id.imageButton_touxiang);
    	imageButton_touxiang.setOnClickListener(this);
    	//返回按钮
    	ImageButton imageButton_back = (ImageButton)findViewById(R.id.imageButton_back);
    	imageButton_back.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// 返回按钮
				AccountSettingActivity.this.finish();
			}
		});
    	//播放按钮
    	
    	PlayTopButton imageButton_player = (PlayTopButton)findViewById(R.id.imageButton_player);
    	
    	imageButton_player.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// 置入所要前往的新Activity名称
				intent.setClass(AccountSettingActivity.this, PlayerActivity.class);
				// 打开播放页面
				AccountSettingActivity.this.startActivity(intent);
			}
		});
    //更新用户数据
    	updateUserInfo();
    //QQ　微信　微博 传过来的用户信息
    	Bundle data = this.getIntent().getExtras();
    	
    	// These extras come from a third-party sign-in. They are applied after updateUserInfo, so
    	// their nickname and gender text win over the stored user's values; the gender goes into
    	// the same view that sexTv holds.
    	if (data != null)
    	{
    		String from = data.getString("from");  
    		if (from.compareTo("qq") == 0)
    		{
    			String qqGender = data.getString("qqGender");
    			String qqNickName = data.getString("qqNickName");

    			TextView textView_qq = (TextView)findViewById(R.id.textView_qq);
    			textView_qq.setText(qqNickName);
    			
    			TextView textView_gender = (TextView)findViewById(R.id.textView_gender);
    			textView_gender.setText(qqGender);
    		}
    		else if (from.compareTo("weixin") == 0)
    		{
    			String nickname = data.getString("nickname");
    			String sex = data.getString("sex");

    			TextView textView_weixin = (TextView)findViewById(R.id.textView_weixin);
    			textView_weixin.setText(nickname);

    			TextView textView_gender = (TextView)findViewById(R.id.textView_gender);
    			textView_gender.setText(sex);
    		}
    		else if (from.compareTo("sina") == 0)
    		{
    			// Sina supplies only a gender, so no nickname row changes in this branch.
    			String sinaGender = data.getString("sinaGender");

    			TextView textView_gender = (TextView)findViewById(R.id.textView_gender);
    			textView_gender.setText(sinaGender);
    		}
    	}	
    }
//第二步  获取焦点
	@Override
    public void onResume()
    {
        super.onResume();
        //友盟统计－startActivity
        MobclickAgent.onResume(this);
        PlayTopButton imageButton_player = (PlayTopButton)findViewById(R.id.imageButton_player);
        imageButton_player.updateAnimState();
        
    	// The nickname may have been changed on another page, so it is reloaded from AppData every
    	// time this page returns; onPause compares against this text.
    	AppData appData = AppData.getInstance();
    	if (appData.user != null)
    	{
    		textView_alia.setText(appData.user.getMowuserNikeName());
    	}
    }
//	第三步
	@Override
    protected void onPause() {
        super.onPause();
        //友盟统计－endActivity
        MobclickAgent.onPause(this);
        
    	AppData appData = AppData.getInstance();
    	if (appData.user != null)
    	{
    		// Compares the stored nickname with the text view. If the two match, only an earlier
    		// gender pick can trigger a send. Example: stored and shown are both "A" and the
    		// gender went from 0 to 1; isChanged is still true from the dialog, so the request
    		// goes out.
    		isChanged |= appData.user.getMowuserNikeName().compareTo(this.textView_alia.getText().toString()) != 0;	
    		
    		if (isChanged)
    		{
    			// The stored nickname is updated before the request, so the next onPause sees no
    			// difference whatever the server answers.
    			appData.user.setMowuserNikeName(textView_alia.getText().toString());
				putUserInfoToServer();
				isChanged = false;
    		}    		
    	}
    }
	
	/**
	 * Sends a GET with userId, the URL-encoded nickname and the sex code, followed by the common
	 * parameters from Utils.getParamBaseString. With no session, the userId value stays empty.
	 * Example: user 42, nickname 小明, sex 1 gives
	 * ?userId=42&nikeName=%E5%B0%8F%E6%98%8E&sex=1&<common>.
	 */
	private void putUserInfoToServer()
	{
		String url = "http://www.service.example/UpdateUserInfo";
		
		// 参数
    	String requestUrl = Utils.getParamBaseString(this);

    	String paramString = "userId=";
        AppData appData = AppData.getInstance();
        AccountSettingActivity activity = this;

		if (appData.session != null)
    	{
    		paramString += appData.session.getUserId();
    	}
		
    	paramString += "&nikeName=";
    	try {
			// Encoding keeps spaces, & and non-ASCII text from breaking the query. Java always
			// supports UTF-8, so the catch is not expected to run.
			paramString += URLEncoder.encode(textView_alia.getText().toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	paramString += "&sex=";
    	paramString += appData.user.getMowuserSex();
    	
    	url = url + "?" + paramString + "&" + requestUrl;
    	// On success, the nickname is stored again from the text view. On error, only a toast
    	// shows and the local values stay changed.
    	RequestManager.getInstance().get(url, new RequestListener() {
			
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				
				Toast toast=Toast.makeText(activity,"更新用户信息成功", Toast.LENGTH_SHORT);
				toast.show();
				
				AppData appData = AppData.getInstance();
				appData.user.setMowuserNikeName(textView_alia.getText().toString());
			}			
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
				
				Toast toast=Toast.makeText(activity,
						"更新用户信息失败", Toast.LENGTH_SHORT);
				toast.show();
			}
			
			public void onRequest() {
				System.out.println("request send...");
			}
		}, 1);
	}	
	//更新用户数据
	private void updateUserInfo()
	{
		// Fills the page from AppData.user, or shows blank or 未注册 placeholders when there is no
		// user. The avatar loads asynchronously through the app's Volley ImageLoader, with no
		// default or error image (0, 0).
		TextView textView_gender = (TextView)findViewById(R.id.textView_gender);
		TextView textView_mowang = (TextView)findViewById(R.id.textView_mowang);
		TextView textView_qq = (TextView)findViewById(R.id.textView_qq);
		TextView textView_weixin = (TextView)findViewById(R.id.textView_weixin);		
		AppData appData = AppData.getInstance();
		if (appData.user != null)
		{
			ImageListener listener = ImageLoader.getImageListener(imageButton_touxiang, 0, 0);
			MOWTingShuApplication.getImageLoader().get(appData.user.getMowuserPersonImg(), listener);
			textView_alia.setText(appData.user.getMowuserNikeName());
			// Sex code 0 shows 男 and any other value shows 女; the gender dialog stores only 0 or
			// 1.
			textView_gender.setText(appData.user.getMowuserSex() == 0 ? "男" : "女");
			
			// The status shows 未登录 only when cellphone, QQ, Weibo and WeChat are all empty; any
			// single non-empty one shows 已登录.
			if (!ConstantMethod.isNotEmptyString(appData.user.getMowuserCellphone())
					&& !ConstantMethod.isNotEmptyString(appData.user.getMowuserQq())
					&& !ConstantMethod.isNotEmptyString(appData.user.getMowuserWeibo())
					&& !ConstantMethod.isNotEmptyString(appData.user.getMowuserWeixin()))
				textView_mowang.setText("未登录");
			else
				textView_mowang.setText("已登录");
			
			if (ConstantMethod.isNotEmptyString(appData.user.getMowuserQq()))
				textView_qq.setText("已绑定");
			else
				textView_qq.setText("未绑定");
			
			if (ConstantMethod.isNotEmptyString(appData.user.getMowuserWeixin()))
				textView_weixin.setText("已绑定");
			else
				textView_weixin.setText("未绑定");
		}
		else
		{
			imageButton_touxiang.setImageResource(R.drawable.touxiang);	
			textView_alia.setText("");
			textView_gender.setText("");
			textView_mowang.setText("未注册");
		}
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButton_touxiang:
			doPickPhotoAction();
			break;
		case R.id.textView_alia:
			Intent intent = new Intent();
			intent.setClass(this, ModifyAliaActivity.class);
			startActivity(intent);
			break;
		case R.id.RelativeLayout_gender:
			ShowSexDialogs();
			break;
		case R.id.RelativeLayout_mowang:
			Intent intent_mow = null;
			AppData appData = AppData.getInstance();
			// An existing user only gets a toast; otherwise LoginActivity opens.
			if (appData != null && appData.user != null) {
				Toast.makeText(AccountSettingActivity.this, "你已经登陆了",
						Toast.LENGTH_SHORT).show();
			} else {
				// 打开登陆页面
				intent_mow = new Intent();
				intent_mow.setClass(this, LoginActivity.class);
				startActivity(intent_mow);
			}
			break;
		// The WeChat and QQ rows both just open LoginActivity.
		case R.id.RelativeLayout_weixin:
			Intent intent_weixin = new Intent();
			intent_weixin.setClass(this, LoginActivity.class);
			startActivity(intent_weixin);
			break;
		case R.id.RelativeLayout_QQ:
			Intent intent_QQ = new Intent();
			intent_QQ.setClass(this, LoginActivity.class);
			startActivity(intent_QQ);
			break;
		default:
			break;
		}
	}
	
	private TextView sexTv;

	/**
	 * Lists 男 and 女, and the chosen index doubles as the stored sex code, so the order of
	 * choiceItems must match the 0/1 mapping in updateUserInfo. A change only marks isChanged; the
	 * server is updated later, in onPause.
	 */
	private void ShowSexDialogs() {
		Context dialogContext = new ContextThemeWrapper(AccountSettingActivity.this,
				android.R.style.Theme_Light);
		String[] choiceItems = new String[2];

		choiceItems[0] = "男";
		choiceItems[1] = "女";

		@SuppressWarnings({ "unchecked", "rawtypes" })
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choiceItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("选择性别");
		// -1 means no item starts checked.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						switch (which) {
						case 0:
							sexTv.setText("男");
							break;
						case 1:
							sexTv.setText("女");
							break;
						}
						AppData appData = AppData.getInstance();	
						// Picking the current value leaves isChanged untouched, so no request
						// follows.
						if (appData.user != null && appData.user.getMowuserSex() != which)
						{
							appData.user.setMowuserSex(which);
							isChanged = true;
						}							
					}
				});
		builder.create().show();
	}
	
// 调用系统裁剪，结果输出到 IMAGE_FILE_LOCATION

	public static void cropImageUri(Activity activity, Uri uri, int outputX,
			int outputY, int requestCode) {
		// Asks the system cropper for a square image (aspectX = aspectY = 1) of outputX by
		// outputY. The result is written to the temp file rather than returned in the intent,
		// since return-data is false. It also resets imageUri to that file, which is what the
		// CROP_WITH_DATA branch decodes.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, requestCode);
	}

	private void showDialog(final String message) {
		new AlertDialog.Builder(this).setMessage(message).show();
	}

	// 选择拍照、从手机相册选择或查看大图
	private void doPickPhotoAction() {

		// Offers three choices: take a photo, pick from the gallery, or view the current avatar
		// large. The first two return through onActivityResult.
		final Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;
		choices = new String[3];
		choices[0] = "现在去拍照";
		choices[1] = "手机里选择";
		choices[2] = "查看大图";
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder buidler = new AlertDialog.Builder(dialogContext);
		buidler.setTitle("添加照片");
		buidler.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							String status = Environment
									.getExternalStorageState();
							// The camera writes to external storage, so it is started only when
							// that storage is mounted.
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								showDialog("没有SD卡");
							}

							break;
						case 1:
							Intent intent = new Intent();
							/* 开启Pictures画面Type设定为image */
							intent.setType("image/*");
							/* 使用Intent.ACTION_GET_CONTENT这个Action */
							intent.setAction(Intent.ACTION_GET_CONTENT);
							/* 取得相片后返回本画面 */
							startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
							break;
						case 2:
							ArrayList<String> imageUrls = new ArrayList<String>();
							AppData appData = AppData.getInstance();
							// Viewing large needs a stored user; with none, this choice does
							// nothing.
							if (appData.user == null)
								break;
							imageUrls.add(appData.user.getMowuserPersonImg());
							imageBrower(0, imageUrls);
							break;
						}
					}

				});
		buidler.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		buidler.create().show();
	}
	
	/**
	 * Opens ImagePagerActivity on the given list, starting at position; the only caller here
	 * passes a one-item list and index 0.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	

// 调用相机拍照
	private void doTakePhoto() {
		// imageUri is set before the camera starts, so the CAMERA_WITH_DATA branch can crop the
		// photo from that same file.
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		// 下面这句指定调用相机拍照后的照片存储的路径
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);

	}

// 处理选择图片和拍照，之后的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results do nothing. The steps chain: gallery or camera, then crop, then
		// upload, each started from the previous result.
		if (resultCode == RESULT_OK) {			
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				Uri uri = data.getData();
				String scheme = uri.getScheme();
				String picpath = "";
				// A file URI gives the path directly; a content URI is looked up in MediaStore's
				// DATA column.
				if (scheme.equalsIgnoreCase("file")){
					//返回的是文件的URI
					picpath = uri.getPath();
				}
				else if (scheme.equalsIgnoreCase("content")){
					//数据库查询是否真实存在该数据
					Cursor cursor = this.getContentResolver().query(uri,null,null,null,null);
					cursor.moveToFirst();
					picpath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			        cursor.close();
				}
				else if (scheme.equalsIgnoreCase("content://")){
					imageButton_touxiang.setImageURI(data.getData());
					bitmap = ((BitmapDrawable) imageButton_touxiang.getDrawable()).getBitmap();// 将图片转化为位图
					
					try {
						OutputStream os = new FileOutputStream(uri.getPath());
						//将Bitmap压缩成PNG编码，质量为100%存储
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);           
						os.flush();
						os.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					} 
				}
				
				// imageUri is pointed at the picked file, but cropImageUri then replaces it with
				// the temp file. The cropper reads the original uri, and the result is 210 by 210
				// pixels.
				imageUri = Uri.fromFile(new File(picpath));
				int x = 210;
				cropImageUri(this, uri, x, x, CROP_WITH_DATA);	
			}
			
			if (requestCode == CAMERA_WITH_DATA) {
				if (imageUri != null) {
					if (resultCode == RESULT_OK) {
						int x = 210;
						Log.i("error", imageUri.toString());
						cropImageUri(this, imageUri, x, x, CROP_WITH_DATA);							
					}
				}
			}

			if (requestCode == CROP_WITH_DATA) {
				if (imageUri != null) {
					if (resultCode == RESULT_OK) {
						// Decodes the cropped temp file. With no bitmap or no session, the upload
						// is skipped and the handler reports failure.
						bitmap = decodeUriAsBitmap(imageUri);//decode bitmap
						
						AppData appData = AppData.getInstance();
						if (bitmap == null || appData.session == null) {
							handler.sendEmptyMessage(uploadFail);
							return;
						}
						// Saves the bitmap as <userId>.png through ConstantMethod and uploads the
						// returned file name. The bitmap is recycled right after, so nothing below
						// may draw it.
						final String fileName = ConstantMethod.cutterimagesave(bitmap, appData.session.getUserId() + ".png");
				        bitmap.recycle();
				        
						UploadUtil uploadUtil = new UploadUtil();
						String requestUrl = Utils.getParamBaseString(this);// 参数
				    	String paramString = "userId=";
				    	if (appData.session != null)
				    	{
				    		paramString += appData.session.getUserId();
				    	}
				        final String uploadurl = "http://www.service.example/UpdatePersonImg?" + paramString + "&" + requestUrl;
				    	Log.i("error", "http://www.service.example/UpdatePersonImg");
						 
				        // The upload runs off the main thread. Every outcome, including a null
				        // result or an IOException, goes back as a handler message.
				        new Thread(new Runnable() {			
							@Override
							public void run() {
								
								String results = null;
								try {
									results = uploadUtil.uploadFiles(new File(fileName), uploadurl);

									if (results != null)
									{																								
										//上传文件成功回调
										Message msg=new Message();
										msg.what = uploadDone;
										msg.obj = results;
										handler.sendMessage(msg);
									}
									else
									{
										Message msg=new Message();
										msg.what = uploadFail;
										msg.obj = results;
										handler.sendMessage(msg);
									}
								} catch (IOException e) {				
									e.printStackTrace();
									Message msg=new Message();
									msg.what = uploadFail;
									msg.obj = results;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
					
					
				}
			}
		}

	}
	/**
	 * Created while the activity is being constructed, on the main thread, so messages posted from
	 * the upload thread are handled where views may be touched.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case uploadDone:
				Toast.makeText(AccountSettingActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				String results = (String)msg.obj;
				// The reply is parsed as MOWLoading, and its user replaces AppData.user, so the
				// new image URL comes from the server.
				MOWLoading mOWLoading = JsonUtils.fromJson(results, new TypeToken<MOWLoading>(){});						
				AppData appData = AppData.getInstance();
				// The removed cache key follows the form Volley's ImageLoader builds for an
				// unsized request, as in updateUserInfo, so the new avatar is fetched again
				// instead of shown from cache.
				appData.user = mOWLoading.getUser();
				// 清除旧的缓存
				MOWTingShuApplication.getNetworkImageCache().remove("#W0#H0" + appData.user.getMowuserPersonImg());
				// 更新用户界面
				updateUserInfo();
				break;
			case uploadFail:
				Toast.makeText(AccountSettingActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	 /**
	  * Reads the whole image through the ContentResolver. It returns null on an I/O error, and
	  * decodeStream returns null for data it cannot decode; the crop branch treats either case as
	  * a failed upload.
	  */
	 private Bitmap decodeUriAsBitmap(Uri uri){
	        Bitmap bitmap = null;
	        try {
	            InputStream in = this.getContentResolver().openInputStream(uri);
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	            return null;
	        }
	        return bitmap;
	  }
}
