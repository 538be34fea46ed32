/*
 * Shows the current user's own ten-second videos in a three-column grid fed by a paged list from
 * MyVideoViewModel, and lets the user delete either the checked videos or all of them. onCreate
 * wires the toolbar, the grid, a LiveData observer that hands each new PagedList to
 * MyVideoAdapter, pull-to-refresh and the two delete buttons. Each delete button opens a
 * confirmation dialog from one of the two createMessage overloads, whose "yes" button posts a JSON
 * request through NaoJson with the shared handler and a code, 100 for checked delete or 200 for
 * delete-all, which the handler's branches match. On a success reply the handler calls
 * dataRefresh, so the grid reloads through the same observer.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.MyVideoAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.util.OnSingleClickListener;
import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.viewmodel.MyVideoViewModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class MyVideoActivity extends AppCompatActivity {

    /**
     * Tag prefixed to every DLog line written by this activity.
     */
    private static final String DEBUG_TAG = "##MyVideoActivity";

    /**
     * Application object, cast in onCreate; supplies the toolbar colors and myUserId sent with
     * each delete request.
     */
    private TopApplication superApp = null;

    /**
     * The activity itself, used for toasts, dialogs, the adapter and NaoJson.
     */
    private Context mContext;

    private BootstrapButton btn_my_video_all_delete;
    private BootstrapButton btn_video_my_check_delete;

    private RecyclerView rv;
    /**
     * Holds the paged items and the checked state; getCheckList supplies the seq values for the
     * checked delete.
     */
    private MyVideoAdapter adapter = null;

    /**
     * Owner of the paged list observed below; refresh() reloads it.
     */
    private MyVideoViewModel itemViewModel;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // requestWindowFeature must run before setContentView, otherwise Android throws once
        // content has been added.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.my_video_list );

        this.superApp = ( TopApplication ) this.getApplicationContext();
        mContext = this;

        // FLAG_SECURE blocks screenshots and screen recording of this window.
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );

        Toolbar mTopToolBar = this.findViewById( R.id.my_video_toolbar );
        mTopToolBar.setTitleTextColor( superApp.textColor );
        mTopToolBar.setTitle( "나의 10초 영상 목록" );
        mTopToolBar.showOverflowMenu();
        // The toolbar has to be installed as the action bar before the two getSupportActionBar
        // calls below configure its background and up arrow.
        setSupportActionBar( mTopToolBar );
        this.getSupportActionBar().setBackgroundDrawable( new ColorDrawable( superApp.actionBarColor ) );
        this.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // The up arrow goes through the overridden finish, so it gets the same fade as the back
        // key.
        mTopToolBar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );

        rv = this.findViewById( R.id.my_video_rv );

        // Three video cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager( mContext, 3 );
        rv.setLayoutManager( gridLayoutManager );

        // 이미지 애니메이션 끄기
        rv.setItemAnimator( null );

        // The factory hands the Application to the view model; the instance is scoped to this
        // activity and outlives configuration changes.
        itemViewModel = ViewModelProviders.of( this, new MyVideoViewModel.ViewModelFactory( this.getApplication() ) ).get( MyVideoViewModel.class );

        adapter = new MyVideoAdapter( mContext );

        // Observed with the activity as lifecycle owner, so lists arrive only while it is started;
        // every new list, including one produced by refresh, is passed to submitList.
        itemViewModel.pagedList.observe( MyVideoActivity.this, new Observer<PagedList<HashMap>>() {
                    @Override
                    public void onChanged( PagedList<HashMap> memos ) {
                        DLog.d( DEBUG_TAG , "## pagedList : " + memos.size() );
                        adapter.submitList( memos );
                    }
                }
        );

        rv.setAdapter( adapter );

        final SwipeRefreshLayout refreshLayout = findViewById( R.id.swipeRefreshMyVideo );
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts only when the swipe gesture actually started a refresh; the spinner is
                // hidden right away, not when the reloaded data arrives.
                if ( refreshLayout.isRefreshing() ) {
                    dataRefresh();
                    refreshLayout.setRefreshing( false );
                    DLog.d( DEBUG_TAG , "## refreshLayout : " + 1 );
                }
            }
        } );

        btn_my_video_all_delete = findViewById( R.id.btn_my_video_all_delete);
        btn_my_video_all_delete.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void onSingleClick( View v ) {
                DLog.d( DEBUG_TAG , "##OnClick btn_my_video_all_delete" );
                // One-argument overload: asks to delete every video of this user.
                createMessage ( superApp.myUserId );
            }
        });

        btn_video_my_check_delete = findViewById( R.id.btn_video_my_check_delete);
        btn_video_my_check_delete.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void onSingleClick( View v ) {
                DLog.d( DEBUG_TAG , "##OnClick btn_video_my_check_delete" );

                // When nothing is checked a toast asks the user to select and no request is sent.
                ArrayList<String> checkList = adapter.getCheckList();
                if ( checkList.isEmpty() ) {
                    Toast.makeText( mContext , "선택하세요!!", Toast.LENGTH_SHORT ).show();
                    return;
                }
                // Joins the seq values with a trailing comma after each, so ["12","15"] becomes
                // "12,15," and is sent in that form.
                String deleteSeq = "";
                for (int il=0;il<checkList.size();il++){
                    deleteSeq += checkList.get(il) + ",";
                }
                DLog.d( DEBUG_TAG , "#######btn_video_my_check_delete deleteSeq" + deleteSeq);

                createMessage ( superApp.myUserId , deleteSeq );
            }
        });
    }

    /**
     * Created on the main thread, so replies are handled there and toasts and refreshes touch the
     * UI safely. Code 100 is the checked delete, 200 delete-all, and any other code only shows an
     * error toast. In both branches msg.obj is the JSON reply text and only Result.isSuccess equal
     * to "01" counts as success.
     */
    @SuppressWarnings( "unchecked" )
    private Handler handler = new Handler() {
        @SuppressWarnings( "unchecked" )
        public void handleMessage( Message msg ) {
            DLog.d( DEBUG_TAG  , "handler : " + msg );
            if ( msg.what == 100 ) {
                String resultStr = msg.obj.toString();
                if( "01".equals( Util.jsonParser( resultStr, "Result", "isSuccess" ) ) ){
                    Toast.makeText( mContext , "선택한 10초영상 삭제!!", Toast.LENGTH_SHORT ).show();
                    dataRefresh();
                }else{
                    Toast.makeText( mContext , "오류!!", Toast.LENGTH_SHORT ).show();
                }
            } else if ( msg.what == 200 ) { // 전체 삭제
                String resultStr = msg.obj.toString();
                if( "01".equals( Util.jsonParser( resultStr, "Result", "isSuccess" ) ) ){
                    Toast.makeText( mContext , "전체삭제!!", Toast.LENGTH_SHORT ).show();
                    dataRefresh();
                }else{
                    Toast.makeText( mContext , "오류!!", Toast.LENGTH_SHORT ).show();
                }
            }else{
                Toast.makeText( mContext , "오류!!", Toast.LENGTH_SHORT ).show();
            }
        }
    };

    /**
     * Delete-all confirmation; only the "yes" button sends {"clientPara":{"user_id":...}} to the
     * delete-all endpoint, and "no" just closes the dialog.
     */
    @SuppressWarnings( "unchecked" )
    private void createMessage( final String user_id ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        builder.setTitle( "10초영상 전체 삭제" );
        builder.setMessage( "모든 10초영상이 삭제 됩니다" );
        builder.setPositiveButton( "예", new DialogInterface.OnClickListener() {
            @SuppressWarnings( "rawtypes" )
            public void onClick( DialogInterface dialog, int which ) {
                // The dialog is closed before the request starts, so it cannot be pressed twice.
                dialog.cancel();
                try{
                    JSONObject dataSet = new JSONObject();
                    JSONObject clientPara = new JSONObject();

                    String url = "http://server.example:8080/" + "api/talk/deleteMyAllVideo.json";

                    // 파라메터 세팅
                    clientPara.put( "user_id", user_id );
                    dataSet.put( "clientPara", clientPara);

                    // Code 200 routes the reply to the handler's delete-all branch.
                    NaoJson naoJson = new NaoJson( handler , url , mContext , false , 200 );
                    naoJson.execute( dataSet );

                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
        } );
        builder.setNegativeButton( "아니오", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
            }
        } );
        // Builder.show() builds and shows its own dialog, so the result of create() here is not
        // the one displayed.
        builder.create();
        builder.show();
    }

    /**
     * Checked-delete confirmation; same flow as the delete-all dialog, but adds deleteSeq to
     * clientPara and uses code 100.
     */
    @SuppressWarnings( "unchecked" )
    private void createMessage( final String user_id , final String deleteSeq ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
        builder.setTitle( "10초영상 삭제" );
        builder.setMessage( "선택된 10초영상이 삭제 됩니다" );
        builder.setPositiveButton( "예", new DialogInterface.OnClickListener() {
            @SuppressWarnings( "rawtypes" )
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
                try{
                    JSONObject dataSet = new JSONObject();
                    JSONObject clientPara = new JSONObject();

                    String url = "http://server.example:8080/" + "api/talk/deleteMyVideo.json";

                    // 파라메터 세팅
                    clientPara.put( "user_id", user_id );
                    clientPara.put( "deleteSeq", deleteSeq );
                    dataSet.put( "clientPara", clientPara);

                    // Code 100 routes the reply to the handler's checked-delete branch.
                    NaoJson naoJson = new NaoJson( handler , url , mContext , false , 100 );
                    naoJson.execute( dataSet );

                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
        } );
        builder.setNegativeButton( "아니오", new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                dialog.cancel();
            }
        } );
        builder.create();
        builder.show();
    }

    /**
     * Called by pull-to-refresh and by the handler after a successful delete; the observer then
     * receives the reloaded list.
     */
    public void dataRefresh() {
        itemViewModel.refresh();
    }

    /**
     * Back is sent through finish so the fade transition also applies.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() so the fade replaces the default exit animation.
        overridePendingTransition( R.anim.fadein , R.anim.fadeout );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
