/*
 * Lists the signed-in user's photos and uploads a new one, with request flags saying where it is
 * meant to be used. The photo list is fetched as JSON and the upload is sent as a file, and both
 * results come back to the single handler. That handler tells them apart by the what code given to
 * each request, 100 for the list and 200 for an upload. A successful upload triggers a fresh list
 * fetch. The "more" mode first asks the user, through a dialog, which of the three uses to
 * request. A result from the detail screen is passed back to this activity's own caller, and the
 * activity then closes.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.MyPhotoAdapter;
import com.mibevo.camandchat.nao.NaoFile;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.Util;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;

import gun0912.tedbottompicker.TedBottomPicker;
import gun0912.tedbottompicker.TedBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##MyPhotoActivity";

	private TopApplication superApp;
	private Context mContext;

	// 화면컨트롤
	private LinearLayout gallery_y;
	private LinearLayout gallery_n;
	private BootstrapButton btn_image_add;

	private CheckBox check_photo;
	private TextView check_photo_yk;
	/**
	 * Comes from the launching intent. "cam", "talk" and "profile" each set one reservation flag
	 * to true, and "more" opens the flag dialog. Any other value, including null when the extra is
	 * absent, uploads with all three flags set to false.
	 */
	private String image_check_type;

	// 데이터모델
	private ArrayList<HashMap> galleryList;

	// 어댑터 관련
	private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView rv;
	/**
	 * Holds the same galleryList instance, so the handler only has to change the list and notify
	 * the adapter for the grid to update.
	 */
	private MyPhotoAdapter adapter = null;

	/**
	 * Keeps the resized file path between the picker callback and the dialog's confirm button. It
	 * is set only in the "more" branch.
	 */
	private String bookingFile = "";

	/**
	 * Built with the no-argument constructor while the activity is being created, so it handles
	 * messages on the main thread's looper. Because of that, changing views and showing toasts
	 * here needs no thread switch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);

			RequestOptions options = new RequestOptions()
				.placeholder(R.drawable.woman);

			if (msg.what == 100) {
				// "01" means success. Any other status leaves the list and the visibility of both
				// panels as they were.
				String status = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

				if ("01".equals(status)) {
					// 리스트 초기화
					galleryList.clear();
					// The list of photos is read from the "result" array inside the "Result"
					// object.
					JSONArray arrayResult = Util.jsonArrayParser(msg.obj.toString(), "Result", "result");

					DLog.d(DEBUG_TAG, "#### arrayResult.length : " + arrayResult.length());
					// An empty array hides the grid panel and shows the gallery_n panel instead.
					if (arrayResult.length() == 0) {
						gallery_y.setVisibility(View.GONE);
						gallery_n.setVisibility(View.VISIBLE);
					} else {
						gallery_y.setVisibility(View.VISIBLE);
						gallery_n.setVisibility(View.GONE);
					}

					// The first entry that fails to parse stops the loop. Entries added before it
					// stay in the list, and an error toast is shown.
					try {
						for (int i = 0; i < arrayResult.length(); i++) {
							JSONObject jsonObj = (JSONObject) arrayResult.get(i);

							DLog.d(DEBUG_TAG, "#### jsonObj : " + jsonObj);

							HashMap dataMap = new HashMap();
							// JSONObject.get throws if a key is missing, so an entry without seq,
							// user_img or view_yn ends up in the catch below.
							dataMap.put("seq", jsonObj.get("seq"));
							dataMap.put("user_img", jsonObj.get("user_img"));
							dataMap.put("view_yn", jsonObj.get("view_yn"));

							DLog.d(DEBUG_TAG, "#### dataMap : " + dataMap);

							galleryList.add(dataMap);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						DLog.d(DEBUG_TAG, "#### Exception : " + e.getMessage());
						Toast.makeText(mContext, "이미지 목록 로딩 오류1!!", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (msg.what == 200) {
				try {
					// After a successful upload the list is fetched again, so the new photo
					// appears through the what-100 branch.
					String status = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

					if ("01".equals(status)) {
						getData();
					} else {
						Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private ElegantDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 타이틀 제거
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_photo);

		// 화면 캡처 방지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		// Works only if the application class is TopApplication, because the cast would fail
		// otherwise.
		superApp = (TopApplication) getApplicationContext();
		mContext = this;

		// 액션바
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_photo_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("내 사진 관리");
		toolbar.showOverflowMenu();
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		((AppCompatActivity)mContext).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		finish();
			}
		});

		// Also passed to the adapter, so the list items and the upload flags are driven by the
		// same mode.
		image_check_type = getIntent().getStringExtra("image_check_type");

		// 화면컨트롤
		gallery_y = findViewById(R.id.gallery_y);
		gallery_n = findViewById(R.id.gallery_n);
		btn_image_add = findViewById(R.id.btn_image_add);
		btn_image_add.setOnClickListener(this);
		check_photo = findViewById(R.id.check_photo);
		check_photo_yk = findViewById(R.id.check_photo_yk);

		// 데이터모델
		galleryList = new ArrayList();

		// 리사이클러뷰
		mLinearLayoutManager = new LinearLayoutManager(mContext);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		// 리사이클러뷰
		rv = findViewById(R.id.gallery_rv);
		rv.setHasFixedSize(true);
		rv.setItemViewCacheSize(20);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		rv.setLayoutManager(mLinearLayoutManager);
		// The adapter takes the activity itself as well as the shared list.
		adapter = new MyPhotoAdapter(mContext, galleryList, MyPhotoActivity.this, image_check_type);
		rv.setAdapter(adapter);
		// This replaces the linear manager set above, so the list is shown as a vertical grid with
		// three columns.
		rv.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

		// First load of the list. The reply arrives in the handler as what 100.
		getData();

		// 사용자 제작 콘텐츠(UGC) 내용보기
		check_photo_yk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ykIntent = new Intent(mContext, Yk.class);
				ykIntent.putExtra("mode", "yk8");
				startActivity(ykIntent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			}
		});
	}

	// 데이터 오브젝트
	public void getData() {
		try {
			org.json.simple.JSONObject mainObject = new org.json.simple.JSONObject();
			org.json.simple.JSONObject clientPara = new org.json.simple.JSONObject();

			String url = "http://server.example:8080/" + "api/talk/getMyPhoto.json";
			clientPara.put("user_id", superApp.myUserId);
			mainObject.put("clientPara", clientPara);

			NaoJson json = new NaoJson(handler, url, mContext, false, 100);
			json.execute(mainObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_image_add:
				// Nothing can be picked until the UGC terms checkbox is ticked.
				if (!check_photo.isChecked()) {
					Toast.makeText(mContext, "사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", Toast.LENGTH_SHORT).show();
				} else {
					// 이미지 설정
					TedBottomPicker.with(this)
						.setTitle("사진 등록, 검증 신청")
						.setEmptySelectionText("이미지가 선택되지 않았습니다")
						.show(new TedBottomSheetDialogFragment.OnImageSelectedListener() {
						@Override
						public void onImageSelected(Uri uri) {
							DLog.d(DEBUG_TAG, "#### TedBottomPicker uri : " + uri);

							// 디렉토리 생성 및 이미지 리사이즈 저장
							Util.createDir(superApp.saveDir);
							// Uses a millisecond timestamp, so each pick gets a new name of the
							// form JPEG_<timestamp>.jpg inside the app's save folder.
							String fileName = "JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
							String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + superApp.saveDir + "/";
							String file = saveDir + fileName;
							// The picked image is written in resized form to the path above, and
							// that path is the file that is uploaded.
							Util.resizeImageSave(mContext, uri, 400, file);

							String url = "http://server.example:8080/" + "api/talk/myPhotoWrite.json";
							HashMap dataMap = new HashMap();
							dataMap.put("user_id", superApp.myUserId);
							dataMap.put("user_file", file);

							// For example, "talk" sends cam "false", talk "true" and profile
							// "false". Every branch that uploads uses what code 200, so the
							// handler refreshes the list once the upload succeeds.
							if ("cam".equals(image_check_type)) {
								dataMap.put("image_cam_reservation", "true");
								dataMap.put("image_talk_reservation", "false");
								dataMap.put("image_profile_reservation", "false");

								NaoFile musicFile = new NaoFile(handler, url, mContext, true, 200);
								musicFile.execute(dataMap);
							} else if ("talk".equals(image_check_type)) {
								dataMap.put("image_cam_reservation", "false");
								dataMap.put("image_talk_reservation", "true");
								dataMap.put("image_profile_reservation", "false");

								NaoFile musicFile = new NaoFile(handler, url, mContext, true, 200);
								musicFile.execute(dataMap);
							} else if ("profile".equals(image_check_type)) {
								dataMap.put("image_cam_reservation", "false");
								dataMap.put("image_talk_reservation", "false");
								dataMap.put("image_profile_reservation", "true");

								NaoFile musicFile = new NaoFile(handler, url, mContext, true, 200);
								musicFile.execute(dataMap);
							} else if ("more".equals(image_check_type)) {
								// Upload is put off here. The dialog's confirm button sends
								// bookingFile with the flags the user ticks.
								bookingFile = file;
								setDialog();
							} else {
								dataMap.put("image_cam_reservation", "false");
								dataMap.put("image_talk_reservation", "false");
								dataMap.put("image_profile_reservation", "false");

								NaoFile musicFile = new NaoFile(handler, url, mContext, true, 200);
								musicFile.execute(dataMap);
							}
						}
					});
				}
				break;
		}
	}

	// 상세 화면 결과 처리: 사진, 캠, 톡, 더보기, 삭제
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		DLog.d(DEBUG_TAG, "#### onActivityResult requestCode : " + requestCode);
		DLog.d(DEBUG_TAG, "#### onActivityResult resultCode : " + resultCode);

		// Only request code 2 with RESULT_OK is handled. Cancelled results and other codes fall
		// through with nothing done.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			// The intent is used without a null check, which is fine because an OK result from the
			// detail screen carries one.
			String result = intent.getStringExtra("result");
			DLog.d(DEBUG_TAG, "#### onActivityResult2 : " + result);

			if ("photo".equals(result)) {
				String user_img = intent.getStringExtra("user_img");
				// The launching intent is reused as the result, so its original extras, such as
				// image_check_type, go back to the caller together with the new ones.
				Intent in = getIntent();
				in.putExtra("result", "save");
				in.putExtra("user_img", user_img);
				setResult(RESULT_OK, in);
				finish();
			}

			if ("cam".equals(result)) {
				String user_img = intent.getStringExtra("user_img");
				Intent in = getIntent();
				in.putExtra("result", "save");
				in.putExtra("user_img", user_img);
				setResult(RESULT_OK, in);
				finish();
			}

			// "talk" and "more" return RESULT_OK without adding a new result extra.
			if ("talk".equals(result)) {
				Intent in = getIntent();
				setResult(RESULT_OK, in);
				finish();
			}

			if ("more".equals(result)) {
				Intent in = getIntent();
				setResult(RESULT_OK, in);
				finish();
			}

			if ("delete".equals(result)) {
				Intent in = getIntent();
				in.putExtra("result", "delete");
				setResult(RESULT_OK, in);
				finish();
			}
		}
	}

	/**
	 * Shows the flag dialog for "more" mode. Its buttons are handled by actionListener, which
	 * reads the checkboxes inside photo_booking_dialog.
	 */
	public void setDialog() {
		dialog = new ElegantDialog(mContext);
		dialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
			.setBackgroundTopColor(Color.parseColor("#5586EB"))
			.setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
			.setCustomView(R.layout.photo_booking_dialog)
			.setCornerRadius(50F)
			.setCanceledOnTouchOutside(false)
			.setTitleHidden(false)
			.setElegantActionClickListener(actionListener)
			.show();

		// Icons and texts are customised only when the dialog provides a title icon view.
		if (dialog.getTitleIconView() != null) {
			RequestOptions options = new RequestOptions();
			options.circleCrop();

			Drawable defaultImageDrawable = getResources().getDrawable(R.drawable.icon_48);
			Glide.with(mContext).load(defaultImageDrawable).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(dialog.getTitleIconView());
			dialog.getTitleTextView().setText("이미지 검증/등록 신청");
			dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.app_black_48dp));
			dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getGotItButtonTextView().setText("신청");
			dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
			dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
			dialog.getNegativeButtonTextView().setText("취소");
			// 사용안함...
			dialog.getPositiveButtonIconView().setVisibility(View.GONE);
			dialog.getPositiveButtonTextView().setVisibility(View.GONE);

		}
	}

	// 다이얼로그 처리...
	public ElegantActionListeners actionListener = new ElegantActionListeners() {
		@Override
		public void onPositiveListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "onPositiveListener");
		}
		@Override
		public void onNegativeListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG,"onNegativeListener");
			MyPhotoActivity.this.dialog.dismiss();
		}

		@Override
		public void onGotItListener(ElegantDialog dialog) {
			DLog.d(DEBUG_TAG, "####onGotItListener");
			// The checkbox states are read from the dialog's custom view after it has been
			// dismissed.
			MyPhotoActivity.this.dialog.dismiss();

			CheckBox cam_save = (CheckBox) MyPhotoActivity.this.dialog.getCustomView().findViewById(R.id.image_cam_save);
			CheckBox talk_save = (CheckBox) MyPhotoActivity.this.dialog.getCustomView().findViewById(R.id.image_talk_save);
			CheckBox profile_save = (CheckBox) MyPhotoActivity.this.dialog.getCustomView().findViewById(R.id.image_profile_save);

			String url = "http://server.example:8080/" + "api/talk/myPhotoWrite.json";
			HashMap dataMap = new HashMap();
			dataMap.put("user_id", superApp.myUserId);
			dataMap.put("user_file", bookingFile);
			// Adding "" to a boolean gives "true" or "false", the same strings the fixed-mode
			// branches send.
			dataMap.put("image_cam_reservation", cam_save.isChecked() + "");
			dataMap.put("image_talk_reservation", talk_save.isChecked() + "");
			dataMap.put("image_profile_reservation", profile_save.isChecked() + "");

			// Same endpoint and what code 200 as the direct uploads, so a success refreshes the
			// list in the same way.
			NaoFile musicFile = new NaoFile(handler, url, mContext, true, 200);
			musicFile.execute(dataMap);
		}

		@Override
		public void onCancelListener(DialogInterface dialog) {
			DLog.d(DEBUG_TAG, "onCancelListener");
		}
	};

	@Override
	protected void onDestroy() {
		// Only calls super. Requests still running at this point can still post to the handler.
		super.onDestroy();
	}
}
