/*
 * Unlike the body(...) requests, it overrides createBody and parse: the multipart body is built
 * from the Uri, and parse ignores the server's text and decodes the same local image.
 */
package me.brasavel.houseclub.api.methods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import me.brasavel.houseclub.App;
import me.brasavel.houseclub.api.ClubhouseAPIRequestServer;
import me.brasavel.houseclub.api.ContentUriRequestBody;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads a new profile photo, a content: Uri or a file (path or file: Uri), as the multipart
 * part "file". Its result is the uploaded picture itself.
 */
public class UpdatePhoto extends ClubhouseAPIRequestServer<Bitmap> {
    /**
     * Read both at upload and in parse, so the image that is decoded afterwards is the one that
     * was sent.
     */
    private Uri uri;

    public UpdatePhoto(Uri uri){
        super(api("update_photo"), Bitmap.class);
        this.uri=uri;
    }

    private boolean isContent(){
        return "content".equals(uri.getScheme());
    }

    @Override
    protected RequestBody createBody(){
        MultipartBody.Builder builder=new MultipartBody.Builder().setType(MultipartBody.FORM);
        if(isContent()){
            ContentUriRequestBody file=new ContentUriRequestBody(uri);
            builder.addFormDataPart("file", file.getFileName(), file);
        }else{
            File file=new File(uri.getPath());
            // The part is labelled image/jpeg whatever the file holds, and it is named after the
            // last path segment, for example p.jpg.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.get("image/jpeg"), file));
        }
        return builder.build();
    }

    @Override
    protected Bitmap parse(String raw) throws Exception{
        // BitmapFactory returns null when it cannot decode the image, so the result may be null.
        if(!isContent())
            return BitmapFactory.decodeFile(uri.getPath());
        // try-with-resources closes the stream even if decoding throws.
        try(InputStream in=App.applicationContext.getContentResolver().openInputStream(uri)){
            return BitmapFactory.decodeStream(in);
        }
    }
}
