/*
 * Lets the user write a post for the forum passed in the intent, attach photos from the camera or
 * the gallery, and submit them. Submitting first asks the server whether the session user is
 * registered, and only a result of 100 leads to postTopicToServer, which builds a query-string URL
 * and hands the pictures to HttpFileAsycTask. Each picked image goes either into bitmaps (decoded)
 * or gifFiles (path only) and is shown as a thumbnail whose delete button removes it again. The
 * static handler drives the static progress dialog, which each onCreate replaces. capturefile
 * survives recreation so a camera result can still find its file.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Fourm;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.ui.MyProgressDialog;
import com.fenvarex.tingshu.util.DialogHelper;
import com.fenvarex.tingshu.util.HttpFileAsycTask;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostTopicActivity extends Activity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a camera shot from a gallery pick.
	 */
	private static final int	PHOTO_WITH_CAMERA	= 1010;			// 拍摄照片
	private static final int	PHOTO_WITH_DATA		= 1020;			// 从相册中选择

	/**
	 * Resolved once when the class loads; camera shots are written here under a time-based name.
	 */
	private static final File	PHOTO_DIR			= new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	private Fourm				mFourm;
	private LoadControler		mLoadControler		= null;
	/**
	 * Decoded non-GIF pictures for upload; the same Bitmap objects are also the thumbnails' delete
	 * tags.
	 */
	private List<Bitmap>		bitmaps				= new ArrayList<Bitmap>();
	/**
	 * GIF pictures are uploaded from their file path, so only the path is kept here, never the
	 * bitmap.
	 */
	private List<String>		gifFiles			= new ArrayList<String>();
	/**
	 * Set just before the camera is launched and read back in onActivityResult, because the camera
	 * result carries no path when EXTRA_OUTPUT is given.
	 */
	private File				capturefile;
	/**
	 * Path of the most recently picked image; AddImageView copies it so its delete button can
	 * later drop the matching gifFiles entry.
	 */
	private String				picPath;
	private Button				button_posttopic;

	public static final int		showProgress		= 0;
	public static final int		hideProgress		= 1;
	/**
	 * Static so the static handler can reach it; messages showProgress (0) and hideProgress (1)
	 * act on whichever dialog the latest onCreate stored.
	 */
	static MyProgressDialog		dialog;

	static Handler				handler				= new Handler() {

														@Override
														public void handleMessage(Message msg) {
															switch (msg.what) {
																case showProgress:
																	dialog.showProgress();
																	break;
																case hideProgress:
																	dialog.colseDialog();
																	break;
																default:
																	break;
															}
														}

													};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posttopic);

		dialog = new MyProgressDialog(this);

		// 获取列表传过来的数据
		mFourm = (Fourm) getIntent().getSerializableExtra("Fourm");
		// Restores the pending camera file so a result delivered after the activity was recreated
		// still finds the picture.
		if (savedInstanceState != null)
			capturefile = (File) savedInstanceState.getSerializable("capturefile");

		// 返回
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// 拍照
		RelativeLayout relativeLayout_takephoto = (RelativeLayout) findViewById(R.id.relativeLayout_takephoto);
		relativeLayout_takephoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The file is created before the camera starts so the camera app has a target;
					// if creation throws, the intent is still launched, only without EXTRA_OUTPUT.
					capturefile = new File(PHOTO_DIR, getPhotoFileName());
					try {
						PHOTO_DIR.mkdirs();
						capturefile.createNewFile();
						i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturefile));
					} catch (IOException e) {
						e.printStackTrace();
					}
					startActivityForResult(i, PHOTO_WITH_CAMERA);
				} else {
					showDialog("没有SD卡");
				}
			}
		});

		// 相册选择
		RelativeLayout relativeLayout_choosepic = (RelativeLayout) findViewById(R.id.relativeLayout_choosepic);
		relativeLayout_choosepic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Any image type is accepted; the returned Uri may use the file or content scheme,
				// and onActivityResult handles both.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, PHOTO_WITH_DATA);
			}
		});

		// 发布
		button_posttopic = (Button) findViewById(R.id.button_posttopic);
		button_posttopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before posting so it does not cover the toasts or the
				// login screen that may follow.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				tryPostTopicToServer();
			}
		});

		// 输入框事件
		final EditText editText_content = (EditText) findViewById(R.id.editText_content);
		editText_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action posts; any other action returns false so the editor
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText_content.getWindowToken(), 0);
					tryPostTopicToServer();
					handled = true;
				}
				return handled;
			}

		});

	}

	// 以当前时间生成照片文件名
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal text, so names come out as IMG_yyyyMMdd_HHmmss.jpg to the
		// second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	private void goBack() {
		// 检测输入框中内容以及是否有上传图片
		EditText editText_content = (EditText) findViewById(R.id.editText_content);
		String content = editText_content.getText().toString();
		// Leaves at once when there is no text and no decoded bitmap; otherwise the user must
		// confirm before the draft is discarded.
		if (content.isEmpty() && bitmaps.size() == 0) {
			finish();
		} else {
			// 二次确认提示
			DialogHelper.Confirm(PostTopicActivity.this, "提示", "确认放弃该帖子", "确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, "取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
	}

	/** 返回键时确认是否放弃当前帖子 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 keeps a held back key from stacking confirmation dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Closes the shared static dialog so it does not outlive this activity's window.
		if (dialog != null) {
			dialog.colseDialog();
		}
		super.onDestroy();
	}

	private void tryPostTopicToServer() {
		// 检测是否登录
		String url = "http://www.audiobooks.example/CheckMOWRegisted";
		String commonParams = Utils.getParamBaseString(this);

		// Without a session the user id is left empty, giving mowuserId= with no value, which the
		// server then answers as not logged in.
		String params = "mowuserId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null) {
			params += appData.session.getUserId();
		}

		mLoadControler = RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {
			@Override
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);

				// 将返回的json转为对象
				MOWLoading mOWLoading = JsonUtils.fromJson(response, new TypeToken<MOWLoading>() {
				});

				// 100 is the server's success code; anything else sends the user to LoginActivity,
				// and onError below only logs, so nothing is posted in either case.
				if (mOWLoading.getResult() == 100) {
					// 如果登录了就发布
					postTopicToServer();
				} else {
					Toast.makeText(PostTopicActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(PostTopicActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			}
		}, 1);

	}

	private void postTopicToServer() {
		// 检测是否填写内容
		EditText editText_content = (EditText) findViewById(R.id.editText_content);
		// Same emptiness rule as goBack: text or at least one decoded picture is required.
		if (editText_content.getText().toString().isEmpty() && bitmaps.size() == 0) {
			Toast.makeText(this, "请先填写帖子内容", Toast.LENGTH_SHORT).show();
		} else {
			// 获取服务器地址路径
			String url = "http://www.audiobooks.example/PostTopic";
			String commonParams = Utils.getParamBaseString(this);

			String params = "fourmId=";
			// Needs the Fourm extra from onCreate, since its id is the first query parameter.
			params += mFourm.getFourmId();
			params += "&userId=";
			AppData appData = AppData.getInstance();
			if (appData.session != null) {
				params += appData.session.getUserId();
			}
			params += "&content=";

			// Content is sent as UTF-8 in the URL; if encoding throws, content= stays empty.
			try {
				params += URLEncoder.encode(editText_content.getText().toString(), "utf-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			String uploadurl = url + "?" + params + "&" + commonParams;

			// All fields already travel in the query string, so the map passed to the task starts
			// empty.
			Map<String, String> paramsMap = new HashMap<String, String>();
			// 添加图片
			button_posttopic.setEnabled(false);
			HttpFileAsycTask task = new HttpFileAsycTask(bitmaps, gifFiles, PostTopicActivity.this, paramsMap);
			task.execute(uploadurl);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("capturefile", capturefile);
	}

	private void showDialog(String str) {
		new AlertDialog.Builder(this).setMessage(str).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, but super is still called for every result.
		if (resultCode == RESULT_OK) {
			Bitmap pic;
			switch (requestCode) {
			case PHOTO_WITH_CAMERA: {

				// The path comes from capturefile rather than from data, because with EXTRA_OUTPUT
				// the camera writes to that file.
				picPath = capturefile.getAbsolutePath();
				System.out.println(picPath);

				File file = new File(picPath);

				pic = Utils.decodeFile(file);
				// The suffix test is case-sensitive; a GIF is still decoded for its thumbnail, but
				// only its path is kept for upload.
				if (picPath.endsWith(".gif")) {
					gifFiles.add(picPath);
				} else {
					bitmaps.add(pic);
				}
				AddImageView(pic);
				System.out.println("++++++相机+++++");
			}
				break;
			case PHOTO_WITH_DATA: {

				// A file Uri already holds the path; break leaves the switch before the content
				// branch below.
				Uri uri = data.getData();
				String scheme = uri.getScheme();
				if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
					picPath = uri.getPath();
					System.out.println(picPath);

					File file = new File(picPath);

					pic = Utils.decodeFile(file);
					if (picPath.endsWith(".gif")) {
						gifFiles.add(picPath);
					} else {
						bitmaps.add(pic);
					}
					AddImageView(pic);
					break;
				}
				if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
					// A content Uri is resolved to a file path by reading the MediaStore DATA
					// column of its first row.
					Cursor cursor = getContentResolver().query(uri, null, null, null, null);
					cursor.moveToFirst();
					picPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); // 图片文件路径
					cursor.close();

					File file = new File(picPath);

					pic = Utils.decodeFile(file);
					if (picPath.endsWith(".gif")) {
						gifFiles.add(picPath);
					} else {
						bitmaps.add(pic);
					}

					AddImageView(pic);
				}
			}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void AddImageView(Bitmap bitmap) {
		final LinearLayout linearLayout_images = (LinearLayout) findViewById(R.id.linearLayout_images);
		final LinearLayout posttopic_image = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_posttopic_image, null);
		ImageView imageView = (ImageView) posttopic_image.findViewById(R.id.imageView);
		imageView.setImageBitmap(bitmap);
		// Thumbnails take the container's current height and keep the bitmap's aspect ratio, e.g.
		// height 200 with an 800x600 bitmap gives width 200*800/600 = 266 after integer division.
		int height = linearLayout_images.getHeight();
		ViewGroup.LayoutParams para;
		para = imageView.getLayoutParams();

		para.width = height * bitmap.getWidth() / bitmap.getHeight();
		para.height = height;
		imageView.setLayoutParams(para);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		posttopic_image.setWeightSum(1);
		final ImageButton imageButton_delete = (ImageButton) posttopic_image.findViewById(R.id.imageButton_delete);
		// The tag ties the button to this exact Bitmap, so the delete removes and recycles the
		// right instance.
		imageButton_delete.setTag(bitmap);
		// Copied now because picPath is overwritten by the next pick.
		final String path = picPath;
		imageButton_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				linearLayout_images.removeView(posttopic_image);
				// Only one of the two lists holds the picture; removing from both is harmless, and
				// recycling comes last, after the bitmap has left the list.
				bitmaps.remove(imageButton_delete.getTag());
				gifFiles.remove(path);
				Bitmap bitmap = (Bitmap) imageButton_delete.getTag();
				bitmap.recycle();
			}
		});
		linearLayout_images.addView(posttopic_image);
	}
}
