package com.mibevo.camandchat.nao;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface NaoService {
    // 1. 유저 로그인
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUser.json")
    Call<JsonObject> login(@Body String jsonObject_string);

    // 2. 로그인 유저 정보조회
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUserInfo.json")
    Call<JsonObject> getUserInfo(@Body String jsonObject_string);

    // 3. 유저 정보 업데이트 (POINT / FCM ID 등)
    @FormUrlEncoded
    @POST("api/talk/updateConfig.do")
    Call<JsonObject> updateConfig(@FieldMap HashMap<String, Object> params);

    // 4. 구역별 채팅방 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/talkAreaList.json")
    Call<JsonObject> talkAreaList(@Body String jsonObject_string);

    // 6. 나, 일생 채팅 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/talkList.json")
    Call<JsonObject> talkList(@Body String jsonObject_string);

    // 7. 나, 평생의 사진 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/photoTalkList.json")
    Call<JsonObject> photoTalkList(@Body String jsonObject_string);

    // 8. 나, 평생 최초 1페이지 내 사진
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/photoTalkMyList.json")
    Call<JsonObject> photoTalkMyList(@Body String jsonObject_string);

    // 9. 나, 해당 위치의 평생(전체) 오디오 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/audioList.json")
    Call<JsonObject> audioList(@Body String jsonObject_string);

    // 10. 나, 해당 위치의 평생(전체) 비디오 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/videoAllList.json")
    Call<JsonObject> videoAllList(@Body String jsonObject_string);

    // 다른 유저 평생 사진 보기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUserImgTalk.json")
    Call<JsonObject> getUserImgTalk(@Body String jsonObject_string);

    // (평생)사진 상세보기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getPhotoTalkView.json")
    Call<JsonObject> photoTalkView(@Body String jsonObject_string);

    // (평생)사진 상세보기 (신규)
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getPhotoTalkViewNew.json")
    Call<JsonObject> photoTalkViewNew(@Body String jsonObject_string);

    // 나, 내 쪽지 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/myMsgList.do")
    Call<JsonObject> getMsg(@Body String jsonObject_string);

    // 나, 상하의 사진 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/imgTalkList.json")
    Call<JsonObject> camTalkList(@Body String jsonObject_string);

    // 나. 상하의 사진 리스트 (신규)
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/imgTalkNewList.json")
    Call<JsonObject> camTalkNewList(@Body String jsonObject_string);

    // 다른 유저 상하사진 보기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUserImgTalkList.json")
    Call<JsonObject> getUserImgTalkList(@Body String jsonObject_string);

    // 쪽지보내기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/sendPush.json")
    Call<JsonObject> pushMessage(@Body String jsonObject_string);

    // 나, 유저 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/userList.json")
    Call<JsonObject> userList(@Body String jsonObject_string);

    // geo 데이타
    @FormUrlEncoded
    @POST("api/talk/updateUserGps.do")
    Call<JsonObject> getGeoData(@FieldMap HashMap<String, Object> params);

    // 다른 유저 오디오 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/myAudioList.json")
    Call<JsonObject> myAudioList(@Body String jsonObject_string);

    // 나, 오디오 디테일
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getAudio.json")
    Call<JsonObject> getAudioData(@Body String jsonObject_string);

    // 나, 비디오 디테일
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getVideo.json")
    Call<JsonObject> getVideoData(@Body String jsonObject_string);

    // 다른 유저 비디오 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/myVideoList.json")
    Call<JsonObject> myVideoList(@Body String jsonObject_string);

    // 다른 유저 캠 보기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getMyVideo.json")
    Call<JsonObject> getUserCam(@Body String jsonObject_string);

    // 다른 유저 내 오디오 한번이라도 봤는지리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/myViewAudioList.json")
    Call<JsonObject> myViewAudioList(@Body String jsonObject_string);

    // 다른 유저 내 비디오 한번이라도 봤는지 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/myViewVideoList.json")
    Call<JsonObject> myViewVideoList(@Body String jsonObject_string);

    // 해당 위치의 비디오 전체 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/videoList.json")
    Call<JsonObject> videoList(@Body String jsonObject_string);

    // 다른 유저 비디오 보기
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUserVideo.json")
    Call<JsonObject> getUserVideo(@Body String jsonObject_string);

    // 빨간색 포인트 사용
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getPointAudio.json")
    Call<JsonObject> getPointAudio(@Body String jsonObject_string);

    // 시작 포인트
    @FormUrlEncoded
    @POST("api/talk/insertVcChatLiveStart.do")
    Call<JsonObject> pointStartOut(@FieldMap HashMap<String, Object> params);

    // 끝 포인트
    @FormUrlEncoded
    @POST("api/talk/insertVcChatLiveEnd.do")
    Call<JsonObject> pointEndOut(@FieldMap HashMap<String, Object> params);

    // 버전체크
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/versionCheck.json")
    Call<JsonObject> versionCheck(@Body String jsonObject_string);

    // 빨간색 포인트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getPoint.json")
    Call<JsonObject> getPoint(@Body String jsonObject_string);

    // 홈 노티스
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getHomeNoticeNew.json")
    Call<JsonObject> getHomeNoticeNew(@Body String jsonObject_string);

    // 공지사항 리스트
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/noticeList.json")
    Call<JsonObject> getNotice(@Body String jsonObject_string);

    // 홈 포인트 조회
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getHomePoint.json")
    Call<JsonObject> getHomePoint(@Body String jsonObject_string);

    // 전화 끝나는 포인트
    @FormUrlEncoded
    @POST("api/talk/insertVcPhoneLiveEnd.do")
    Call<JsonObject> pointPhoneEndOut(@FieldMap HashMap<String, Object> params);

    // 전화 시작 포인트
    @FormUrlEncoded
    @POST("api/talk/insertVcPhoneLiveStart.do")
    Call<JsonObject> pointPhoneStartOut(@FieldMap HashMap<String, Object> params);

    // 실시간 채팅 차단
    @Headers({"Content-Type: application/json"})
    @POST("api/talk/getUserBlock.json")
    Call<JsonObject> checkUserBlock(@Body String jsonObject_string);
}
