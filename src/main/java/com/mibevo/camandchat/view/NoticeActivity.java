/*
 * Shows the notice list in a vertical list, fetched from the server once when the screen is
 * created. onCreate builds an empty noticeList, gives it to NoticeAdapter and calls getNotice,
 * which posts a JSON request through NaoJson with the handler and code 100. The handler parses the
 * reply on the main thread, copies the fields of each notice into a HashMap, appends it to
 * noticeList and tells the adapter to redraw. There is no refresh; a new fetch happens only when
 * the activity is created again.
 */
package com.mibevo.camandchat.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mibevo.camandchat.R;
import com.mibevo.camandchat.TopApplication;
import com.mibevo.camandchat.adapter.NoticeAdapter;
import com.mibevo.camandchat.nao.NaoJson;
import com.mibevo.camandchat.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NoticeActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = "##NoticeActivity";

    /**
     * The activity itself, used for the adapter, toasts and NaoJson.
     */
    private Context mContext;

    private RecyclerView rv;
    private NoticeAdapter adapter = null;
    private TopApplication superApp = null;
    /**
     * Rows shown by the list; the handler fills this same list object and then notifies the
     * adapter, so it must not be replaced by a new list.
     */
    private ArrayList<HashMap> noticeList = null;

    private LinearLayoutManager mLinearLayoutManager;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.notice_list );

        this.superApp = ( TopApplication ) this.getApplicationContext();
        mContext = this;

        // Blocks screenshots and screen recording of the notices.
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_SECURE );

        Toolbar mTopToolBar = this.findViewById( R.id.notice_view_toolbar );
        mTopToolBar.setTitleTextColor( superApp.textColor );
        mTopToolBar.setTitle( "공지사항" );
        mTopToolBar.showOverflowMenu();
        // The toolbar is set as the action bar before getSupportActionBar styles it.
        setSupportActionBar( mTopToolBar );
        this.getSupportActionBar().setBackgroundDrawable( new ColorDrawable( superApp.actionBarColor ) );
        this.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        mTopToolBar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );


        // Starts empty so the adapter is valid before the reply arrives.
        noticeList = new ArrayList<>();

        mLinearLayoutManager = new LinearLayoutManager( this );
        mLinearLayoutManager.setOrientation( LinearLayoutManager.VERTICAL );

        rv = this.findViewById( R.id.notice_rv );
        // Row changes never resize the RecyclerView itself, which avoids a full layout on each
        // change.
        rv.setHasFixedSize( true );
        rv.setItemViewCacheSize( 20 );
        rv.setDrawingCacheEnabled( true );
        rv.setDrawingCacheQuality( View.DRAWING_CACHE_QUALITY_HIGH );
        rv.setLayoutManager( mLinearLayoutManager );

        adapter = new NoticeAdapter(mContext, noticeList);
        rv.setAdapter( adapter );

        // The only fetch; it runs once per creation of the activity.
        getNotice();
    }

    /**
     * Created on the main thread, so parsing and adapter updates run there. Only code 100 is
     * handled; other codes, and replies whose isSuccess is not "01", are dropped without any
     * message.
     */
    @SuppressWarnings( "unchecked" )
    private Handler handler = new Handler() {
        @SuppressWarnings( "unchecked" )
        public void handleMessage( Message msg ) {
            DLog.d( DEBUG_TAG  , "handler : " + msg );
            if ( msg.what == 100 ) {
                String resultStr = msg.obj.toString();
                // Expected reply shape:
                // {"Result":{"isSuccess":"01","result":[{"title":...,"view_cnt":...,"reg_date":...,"seq":...}]}}.
                JSONObject result = ( JSONObject ) JSONValue.parse( resultStr );
                JSONObject jobj = ( JSONObject ) result.get( "Result" );
                if( "01".equals( jobj.get( "isSuccess" ).toString() ) ){
                    JSONArray js = ( JSONArray ) jobj.get( "result" );
                    // With zero notices a toast says there are none and the list is emptied; the
                    // loop below then does nothing.
                    if(js.size()<=0){
                        Toast.makeText( mContext , "공지사항이 없습니다!!", Toast.LENGTH_SHORT ).show();
                        noticeList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Rows are appended and never cleared first, which works because this runs
                    // once on a list that starts empty.
                    for( int i = 0 ; i < js.size() ; i++ ) {
                        JSONObject obj      = ( JSONObject ) js.get( i );
                        DLog.d( DEBUG_TAG , "## name : " + obj.get("user_name"));
                        DLog.d( DEBUG_TAG , "## user_id : " + obj.get("user_id"));

                        // Only title, view_cnt, reg_date and seq are kept for the adapter;
                        // user_name and user_id are only logged.
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put( "title", obj.get( "title" ) );
                        hashMap.put( "view_cnt", obj.get( "view_cnt" ) );
                        hashMap.put( "reg_date", obj.get( "reg_date" ) );
                        hashMap.put( "seq", obj.get( "seq" ) );
                        noticeList.add(hashMap);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Sends {"clientPara":{"user_id":myUserId}} to the notice endpoint; the reply goes to the
     * handler under code 100.
     */
    private void getNotice() {
        try{
            JSONObject dataSet = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "http://server.example:8080/" + "api/talk/noticeList.json";

            // 파라메터 세팅
            clientPara.put( "user_id", superApp.myUserId );
            dataSet.put( "clientPara", clientPara);

            NaoJson naoJson = new NaoJson( handler , url , mContext , true ,  100 );
            naoJson.execute( dataSet );

        }catch (Exception e){
            // Failures are only logged, so the list stays empty and the user sees no message.
            DLog.d( DEBUG_TAG , "error : " + e.getMessage() );
        }
    }

    @Override
    public void finish() {
        // Unlike the other three list screens, no fade transition is set, so the default exit
        // animation is used.
        super.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
