/*
 * Lists the ten-second videos the current user has watched, as a three-column grid fed by a paged
 * list from MyViewVideoViewModel. onCreate secures the window, styles the toolbar, creates the
 * view model through its factory and observes its paged list, passing each new list to
 * MyViewVideoAdapter. Pull-to-refresh calls dataRefresh, which asks the view model to reload, and
 * the new list reaches the grid through the same observer. Back and the up arrow both end in
 * finish, which fades the screen out.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.MyViewVideoAdapter;
import com.mibevo.camandchat.util.DLog;
import com.mibevo.camandchat.viewmodel.MyViewVideoViewModel;

import java.util.HashMap;

public class MyViewVideoActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "##MyViewVideoActivity";

    private TopApplication superApp = null;

    private Context mContext;

    private RecyclerView rv;
    private MyViewVideoAdapter adapter = null;

    private MyViewVideoViewModel itemViewModel;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Has to precede setContentView, otherwise Android throws.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.my_view_video_list );

        this.superApp = ( TopApplication ) this.getApplicationContext();
        mContext = this;

        // Screenshots and screen recording of this window are blocked.
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );

        Toolbar mTopToolBar = this.findViewById( R.id.my_view_video_toolbar );
        mTopToolBar.setTitleTextColor( superApp.textColor );
        mTopToolBar.setTitle( "내가 본 10초 영상 목록" );
        mTopToolBar.showOverflowMenu();
        // The toolbar becomes the action bar before getSupportActionBar styles it.
        setSupportActionBar( mTopToolBar );
        this.getSupportActionBar().setBackgroundDrawable( new ColorDrawable( superApp.actionBarColor ) );
        this.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        mTopToolBar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );

        rv = this.findViewById( R.id.my_view_video_rv );

        // Three video cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager( mContext, 3 );
        rv.setLayoutManager( gridLayoutManager );

        // 이미지 애니메이션 끄기
        rv.setItemAnimator( null );

        // Activity-scoped view model; the factory passes the Application.
        itemViewModel = ViewModelProviders.of( this, new MyViewVideoViewModel.ViewModelFactory( this.getApplication() ) ).get( MyViewVideoViewModel.class );

        adapter = new MyViewVideoAdapter( mContext );

        // Runs only while the activity is started; every reload arrives here and is diffed in by
        // submitList.
        itemViewModel.pagedList.observe( MyViewVideoActivity.this, new Observer<PagedList<HashMap>>() {
                    @Override
                    public void onChanged( PagedList<HashMap> memos ) {
                        DLog.d( DEBUG_TAG , "## pagedList : " + memos.size() );
                        adapter.submitList( memos );
                    }
                }
        );

        rv.setAdapter( adapter );

        final SwipeRefreshLayout refreshLayout = findViewById( R.id.swipeRefreshMyViewVideo );
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores calls not caused by a user swipe; the spinner stops immediately, not
                // when data is back.
                if ( refreshLayout.isRefreshing() ) {
                    dataRefresh();
                    refreshLayout.setRefreshing( false );
                    DLog.d( DEBUG_TAG , "## refreshLayout : " + 1 );
                }
            }
        } );

    }

    public void dataRefresh() {
        itemViewModel.refresh();
    }

    /**
     * Routed through finish so back also gets the fade.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the fade replaces the default exit animation.
        overridePendingTransition( R.anim.fadein , R.anim.fadeout );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
