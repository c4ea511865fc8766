/*
 * Profile screen of the audiobook app. It shows the signed-in user's name and avatar, and sends
 * taps on its rows to the history, download, favorites, sleep-timer, feedback, settings and player
 * screens. When it is created it fetches the user's settings from the server, stores them in the
 * AppData singleton, and uses the type-1 setting both to set the application-wide timer and to
 * label the shutdown row. Changing the avatar runs as a chain of activity results: the user takes
 * a photo with the camera or picks one from the gallery, the image is cropped to a square in a
 * shared temp file, and that file is decoded, saved and uploaded on a worker thread. The Handler
 * then updates AppData.user on the main thread and refreshes the header.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Course;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.model.UserSetting;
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
import java.util.ArrayList;
import java.util.List;

public class WoZaiTingActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so the file the camera or crop writes to is still known when onActivityResult runs
	 * later; doTakePhoto and cropImageUri both set it to IMAGE_FILE_LOCATION.
	 */
	private static Uri imageUri = null;
	/**
	 * Computed once when the class loads, so every capture and every crop overwrites the same file
	 * at the root of external storage.
	 */
	private final static String IMAGE_FILE_LOCATION = "file://"
			+ Environment.getExternalStorageDirectory().getPath()
			+ "/temps.jpg";
	Button button_username;
	/**
	 * Static, and reassigned in every onCreate, so it always refers to the view of the most
	 * recently created instance.
	 */
	static CircleImageView imageButton_touxiang;
	private ListView listView_add;
	private String teacherid;// 教师ID
	private int pageidx;// 页索引
	private int pagesize;// 页面大小
	private int pagecount;
	private View loadMoreView;
	/**
	 * Holds the controller returned for the latest registration check; it is assigned only in
	 * onClick.
	 */
	private LoadControler mLoadControler = null;
	private List<Course> courseList = new ArrayList<Course>();
	private GetCollectionChapters getCollectionChapters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wozaiting);
		// Publishes the display width through a shared static field for use by other code.
		ConstantMethod.screenW = this.getWindowManager().getDefaultDisplay()
				.getWidth();
		imageButton_touxiang = (CircleImageView) findViewById(R.id.imageButton_touxiang);
		imageButton_touxiang.setOnClickListener(this);
		button_username = (Button) findViewById(R.id.button_username);
		button_username.setTextSize(16);
		button_username.setOnClickListener(this);
		RelativeLayout RelativeLayout_history = (RelativeLayout) findViewById(R.id.RelativeLayout_history);
		RelativeLayout_history.setOnClickListener(this);
		RelativeLayout RelativeLayout_download = (RelativeLayout) findViewById(R.id.RelativeLayout_download);
		RelativeLayout_download.setOnClickListener(this);
		RelativeLayout RelativeLayout_favorite = (RelativeLayout) findViewById(R.id.RelativeLayout_favorite);
		RelativeLayout_favorite.setOnClickListener(this);
		RelativeLayout RelativeLayout_shutdown = (RelativeLayout) findViewById(R.id.RelativeLayout_shutdown);
		RelativeLayout_shutdown.setOnClickListener(this);
		RelativeLayout RelativeLayout_attence = (RelativeLayout) findViewById(R.id.RelativeLayout_attence);
		RelativeLayout_attence.setOnClickListener(this);
		ImageButton imageButton_nav_set = (ImageButton) findViewById(R.id.imageButton_nav_set);
		imageButton_nav_set.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WoZaiTingActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setClass(WoZaiTingActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});
		// Settings are fetched once per creation; onResume only re-reads the cached copy in
		// AppData.
		getSetting();
	}

	/**
	 * Request codes that onActivityResult uses to tell the camera, gallery and crop results apart,
	 * so the three values must differ.
	 */
	private final int CAMERA_WITH_DATA = 3023;
	private final int PHOTO_PICKED_WITH_DATA = 3021;
	private final int CROP_WITH_DATA = 3024;

	/**
	 * Issues a GET with userId plus the base parameters, for example ...?userId=42&<base params>;
	 * with no session the request goes out with an empty "userId=".
	 */
	private void getSetting() {
		String url = "http://api.audiobook.example/GetUserSetting";
		final String paramString = Utils.getParamBaseString(this);
		String userid = "userId=";
		final AppData appData = AppData.getInstance();
		if (appData.session != null) {
			userid += appData.session.getUserId();
		}
		url += "?" + userid + "&" + paramString;
		RequestManager.getInstance().get(url, new RequestManager.RequestListener() {
			@Override
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", OnSucess!\n"
						+ response);
				// The parsed list replaces AppData.userSettings as a whole; updateTimeTextView
				// then reads that list to redraw the label.
				getCollectionChapters = JsonUtils.fromJson(response,
						new TypeToken<GetCollectionChapters>() {
						});
				appData.userSettings = getCollectionChapters.getUserSettings();
				// Only the first setting of type 1 is used; its value is handed to the application
				// timer, and the labels treat it as a number of minutes.
				for (int i = 0; i < appData.userSettings.size(); i++) {
					UserSetting userSetting = appData.userSettings.get(i);
					if (userSetting.getMowsettingType() == 1) {
						MOWTingShuApplication.getInstance().setTimer(
								userSetting.getMowsettingValue());
						break;
					}
				}
				updateTimeTextView();
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:" + actionId + ", onError!\n"
						+ errorMsg);
			}

			@Override
			public void onRequest() {
				System.out.println("request send...");
			}

		}, 1);
	}

	/**
	 * Prefers the nickname when it is non-null and non-empty, otherwise shows the account name.
	 * The avatar is loaded asynchronously through the shared ImageLoader. When logged out, the
	 * header shows the login label and the bundled default avatar.
	 */
	private void updateUserInfo() {
		AppData appData = AppData.getInstance();
		if (appData.user != null) {
			if (appData.user.getMowuserNikeName() != null
					&& appData.user.getMowuserNikeName().length() != 0) {
				button_username.setText(appData.user.getMowuserNikeName());
			} else {
				button_username.setText(appData.user.getMowuserName());
			}
			// Resource ids of 0 mean no placeholder image and no error image is shown while the
			// avatar loads.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(
					imageButton_touxiang, 0, 0);
			MOWTingShuApplication.getImageLoader().get(
					appData.user.getMowuserPersonImg(), listener);
		} else {
			button_username.setText("登录");
			imageButton_touxiang.setImageResource(R.drawable.touxiang);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		updateUserInfo();
		PlayTopButton imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
		updateTimeTextView();
	}

	/**
	 * Finds the first type-1 setting, pushes its value to the application timer again, and maps
	 * the minutes to a label. A value without a case, such as 45, keeps the not-set text. When the
	 * list is null or has no type-1 entry, the TextView is left untouched.
	 */
	private void updateTimeTextView() {
		AppData appData = AppData.getInstance();
		String text_shutdown = "未设置";
		int i = 0;
		// The null check is part of the loop condition, so the method also works before getSetting
		// has filled in the settings.
		while (appData.userSettings != null && i < appData.userSettings.size()) {
			UserSetting userSetting = appData.userSettings.get(i);
			if (userSetting.getMowsettingType() == 1) {
				MOWTingShuApplication.getInstance().setTimer(
						userSetting.getMowsettingValue());
				TextView textView_shutdown = (TextView) findViewById(R.id.textView_shutdown);
				switch (userSetting.getMowsettingValue()) {
				case 0:
					text_shutdown = "未设置";
					break;
				case 15:
					text_shutdown = "15分钟";
					break;
				case 20:
					text_shutdown = "20分钟";
					break;
				case 30:
					text_shutdown = "30分钟";
					break;
				case 60:
					text_shutdown = "1小时";
					break;
				case 90:
					text_shutdown = "1小时30分钟";
					break;
				case 120:
					text_shutdown = "2小时";
					break;
				default:
					break;
				}
				textView_shutdown.setText(text_shutdown);
				break;
			}
			i++;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A logged-in user gets the photo options dialog; anyone else is sent to the login screen.
		case R.id.imageButton_touxiang: {
			AppData appData = AppData.getInstance();
			if (appData.user != null) {
				doPickPhotoAction();
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
		}
			break;
		// Asks the server whether this user is registered before deciding where the name button
		// leads; a network error also falls back to the login screen.
		case R.id.button_username: {
			String url = "http://api.audiobook.example/CheckMOWRegisted";
			final String paramString = Utils.getParamBaseString(this);
			String userid = "mowuserId=";
			final AppData appData = AppData.getInstance();
			if (appData.session != null) {
				userid += appData.session.getUserId();
			}
			url += "?" + userid + "&" + paramString;
			mLoadControler = RequestManager.getInstance().get(url,
					new RequestManager.RequestListener() {
						@Override
						public void onSuccess(String response, String url,
								int actionId) {
							System.out.println("actionId:" + actionId
									+ ", OnSucess!\n" + response);
							MOWLoading mOWLoading = JsonUtils.fromJson(
									response, new TypeToken<MOWLoading>() {
									});
							// A result of 100 is the only value that opens account settings; any
							// other result opens login.
							if (mOWLoading.getResult() == 100) {
								Intent intent = new Intent();
								intent.setClass(WoZaiTingActivity.this,
										AccountSettingActivity.class);
								startActivity(intent);
							} else {
								Intent intent = new Intent();
								intent.setClass(WoZaiTingActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						}

						@Override
						public void onError(String errorMsg, String url,
								int actionId) {
							System.out.println("actionId:" + actionId
									+ ", onError!\n" + errorMsg);
							Intent intent = new Intent();
							intent.setClass(WoZaiTingActivity.this,
									LoginActivity.class);
							startActivity(intent);
						}

						@Override
						public void onRequest() {
							System.out.println("request send...");
						}

					}, 1);
		}
			break;
		case R.id.RelativeLayout_history: {
			Intent intent = new Intent();
			intent.setClass(this, ChapterPlayHistoryActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.RelativeLayout_download:
			DownloadActivity.launch(this, 1);
			break;
		case R.id.RelativeLayout_favorite: {
			Intent intent = new Intent();
			intent.setClass(this, CollectionChaptersActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.RelativeLayout_shutdown: {
			Intent intent = new Intent();
			intent.setClass(this, TimingActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.RelativeLayout_attence: {
			Intent intent = new Intent();
			intent.setClass(this, FeedbackActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to outputX by outputY and written as
	 * JPEG into the shared temp file. It also resets imageUri to that file, so the CROP_WITH_DATA
	 * branch always reads the crop from IMAGE_FILE_LOCATION.
	 */
	public static void cropImageUri(Activity context, Uri uri, int outputX,
			int outputY, int requestCode) {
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
		// With return-data false the bitmap is not put in the result Intent; the crop is read only
		// from the output file.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		context.startActivityForResult(intent, requestCode);
	}

	private void showDialog(String str) {
		new AlertDialog.Builder(this).setMessage(str).show();
	}

	/**
	 * Shows the three avatar options in a dialog; the ContextThemeWrapper gives the dialog and its
	 * list a light theme whatever the activity's own theme is.
	 */
	private void doPickPhotoAction() {
		final Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;
		choices = new String[3];
		choices[0] = "现在去拍照"; // 拍照
		choices[1] = "手机里选择"; // 从相册中选择
		choices[2] = "查看大图"; // 查看大图
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				dialogContext);
		builder.setTitle("添加照片");
		// Passing -1 leaves no item preselected; each choice dismisses the dialog before it acts.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							String status = Environment.getExternalStorageState();
							// The camera writes to external storage, so that storage must be
							// mounted before the capture is launched.
							if (status.equals(Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								showDialog("没有SD卡");
							}
							break;
						case 1:
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent,
									PHOTO_PICKED_WITH_DATA);
							break;
						// Opens the image viewer only when logged in, with a one-item list of the
						// avatar URL at index 0.
						case 2: {
							ArrayList<String> urls2 = new ArrayList<String>();
							AppData appData = AppData.getInstance();
							if (appData.user != null) {
								urls2.add(appData.user.getMowuserPersonImg());
								imageBrower(0, urls2);
							}
						}
							break;
						default:
							break;
						}
					}
				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Hands the URL list and the starting index to ImagePagerActivity as the image_urls and
	 * image_index extras.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	private Bitmap bitmap;

	/**
	 * Gives the camera an output path so the full-size photo goes to the temp file; the result is
	 * then read through imageUri, not from the returned Intent.
	 */
	private void doTakePhoto() {
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				Uri uri = data.getData();
				String scheme = uri.getScheme();
				String picpath = "";
				if (scheme.equalsIgnoreCase("file")) {
					picpath = uri.getPath();
				} else if (scheme.equalsIgnoreCase("content")) {
					// For content URIs the file path is read from the MediaStore DATA column of
					// the first row.
					Cursor cursor = getContentResolver().query(uri, null,
							null, null, null);
					cursor.moveToFirst();
					picpath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
				} else if (scheme.equalsIgnoreCase("content://")) {
					imageButton_touxiang.setImageURI(data.getData());
					bitmap = ((BitmapDrawable) imageButton_touxiang
							.getDrawable()).getBitmap();
					try {
						OutputStream os = new FileOutputStream(uri.getPath());
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.flush();
						os.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				// The value set here is replaced inside cropImageUri, which crops the original
				// picked uri into the temp file.
				imageUri = Uri.fromFile(new File(picpath));
				// Avatars are cropped to a 210 by 210 pixel square.
				int x = 210;
				cropImageUri(this, uri, x, x, CROP_WITH_DATA);

			}
			if (requestCode == CAMERA_WITH_DATA) {

				// imageUri was set by doTakePhoto and is static, so the captured temp file is
				// cropped back into the same file.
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
						// Decodes the cropped file. If the bitmap is missing or there is no
						// session, a failure message is posted and nothing is uploaded.
						bitmap = decodeUriAsBitmap(imageUri);
						AppData appData = AppData.getInstance();
						if (bitmap == null || appData.session == null) {
							handler.sendEmptyMessage(uploadFail);
							return;
						}
						// Saves the crop under the user's id with a .png name; the bitmap is
						// recycled right after because only the saved file is needed from here on.
						final String fileName = ConstantMethod
								.cutterimagesave(bitmap, appData.session
										.getUserId() + ".png");
						bitmap.recycle();
						final UploadUtil uploadUtil = new UploadUtil();
						String url = "http://api.audiobook.example/UpdatePersonImg";
						final String paramString = Utils
								.getParamBaseString(this);
						String userid = "userId=";
						if (appData.session != null) {
							userid += appData.session.getUserId();
						}
						final String uploadurl = url + "?" + userid + "&"
								+ paramString;
						Log.i("error",
								"http://api.audiobook.example/UpdatePersonImg");
						// The upload runs off the main thread, and its outcome comes back to the
						// UI only through handler messages. A null response and an IOException
						// both post uploadFail.
						new Thread(new Runnable() {
							public void run() {
								String results = null;
								try {
									results = uploadUtil.uploadFiles(new File(
											fileName), uploadurl);
									if (results != null) {
										Message msg = new Message();
										msg.what = uploadDone;
										msg.obj = results;
										handler.sendMessage(msg);
									} else {
										Message msg = new Message();
										msg.what = uploadFail;
										msg.obj = results;
										handler.sendMessage(msg);
									}
								} catch (IOException e) {
									e.printStackTrace();
									Message msg = new Message();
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

	Bitmap headImges = null;
	/**
	 * Values of msg.what that the worker thread and the Handler share.
	 */
	public static final int uploadDone = 0;
	public static final int uploadFail = 1;

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case uploadDone:
				Toast.makeText(WoZaiTingActivity.this, "上传成功",
						Toast.LENGTH_SHORT).show();
				// The upload response is parsed as MOWLoading, and its user replaces AppData.user.
				String results = (String) msg.obj;
				MOWLoading mOWLoading = JsonUtils.fromJson(results,
						new TypeToken<MOWLoading>() {
						});
				AppData appData = AppData.getInstance();
				appData.user = mOWLoading.getUser();
				// Removes the cached avatar under the key built from the zero width and height
				// used by getImageListener and the image URL, so updateUserInfo loads the new
				// picture instead of the cached one.
				MOWTingShuApplication.getNetworkImageCache().remove(
						"#W0#H0" + appData.user.getMowuserPersonImg());
				updateUserInfo();
				break;
			case uploadFail:
				Toast.makeText(WoZaiTingActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns null when the stream cannot be opened or read, and also when BitmapFactory cannot
	 * decode its contents.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics session for this screen is closed.
		MobclickAgent.onPause(this);
	}
}
