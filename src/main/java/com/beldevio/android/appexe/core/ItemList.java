package com.beldevio.android.appexe.core;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit service for the comm server's file endpoints: media delete, spreadsheet upload and
 * video upload. Every request is a multipart form POST; the paths start with "/", so they resolve
 * against the host of the base URL whatever path the base URL carries. Each reply is the server's
 * JSON text, {"ret":"ACK"|"NACK","retdic":{...}}, read by the caller.
 */
public interface ItemList {

	/**
	 * Deletes an uploaded video.
	 */
	@Multipart
	@POST("/commapi/comaction/deleteVideo")
	Call<ResponseBody> deleteVideo(@Part("ak") RequestBody ak,
			@Part("path") RequestBody path,
			@Part("projectid") RequestBody projectId,
			@Part("projectuserid") RequestBody projectUserId);

	/**
	 * Deletes an uploaded file of the given media type.
	 */
	@Multipart
	@POST("/commapi/comaction/deleteMedia")
	Call<ResponseBody> deleteMedia(@Part("ak") RequestBody ak,
			@Part("appname") RequestBody appName,
			@Part("type") RequestBody type,
			@Part("path") RequestBody path);

	/**
	 * Uploads a spreadsheet whose rows go into a server table. fieldrecords is a JSON array text.
	 */
	@Multipart
	@POST("/commapi/comaction/uploadExcel")
	Call<ResponseBody> uploadExcel(@Part("dbname") RequestBody dbName,
			@Part("table") RequestBody table,
			@Part("projectid") RequestBody projectId,
			@Part("projectuserid") RequestBody projectUserId,
			@Part("fieldrecords") RequestBody fieldRecords,
			@Part("apptitle") RequestBody appTitle,
			@Part("loguid") RequestBody logUid,
			@Part MultipartBody.Part file);

	/**
	 * Uploads a video file; the reply's retdic.url is where the server keeps it.
	 */
	@Multipart
	@POST("/commapi/comaction/uploadVideo")
	Call<ResponseBody> uploadVideo(@Part("ak") RequestBody ak,
			@Part("filename") RequestBody fileName,
			@Part("projectid") RequestBody projectId,
			@Part("projectuserid") RequestBody projectUserId,
			@Part("snapshot") RequestBody snapshot,
			@Part MultipartBody.Part file);
}
