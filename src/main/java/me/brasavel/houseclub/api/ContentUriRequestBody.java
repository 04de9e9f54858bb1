/*
 * Streams the content behind an Android content URI as an OkHttp request body. The constructor
 * queries the content resolver once for the size and display name. Each write opens a fresh input
 * stream on the URI and copies all of it into the sink.
 */
package me.brasavel.houseclub.api;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;

import me.brasavel.houseclub.App;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ContentUriRequestBody extends RequestBody {
	private Uri uri;
	private String name;
	private long size;

	public ContentUriRequestBody(Uri uri){
		this.uri=uri;
		try(Cursor cursor=App.applicationContext.getContentResolver().query(uri, null, null, null, null)){
			// Assumes the query returns a non-null cursor with at least one row; the
			// OpenableColumns size becomes the body length reported to OkHttp.
			cursor.moveToFirst();
			size=cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
			name=cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		}
	}

	@Override
	public long contentLength() throws IOException{
		return size;
	}

	@Override
	public MediaType contentType(){
		return MediaType.get(App.applicationContext.getContentResolver().getType(uri));
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException{
		try(Source src=Okio.source(App.applicationContext.getContentResolver().openInputStream(uri))){
			sink.writeAll(src);
		}
	}

	public String getFileName(){
		return name;
	}
}
