/*
 * Edits the user's profile photo: a tapped photo is cropped to an oval and uploaded, and a row of
 * border frames scraped from a web page can be merged onto the current photo. onAttach starts a
 * worker thread running getImgs, which fills imagens and posts back to the main thread to show
 * them in a horizontal list through adpt_border. onTaskCompleted with tag 632553 takes a border
 * image address, merges that border onto photo_us and sets new_photo, which onNextClick then
 * uploads with sendFileNew; without a merged border, next goes straight to NewHome.
 */
package me.brasavel.houseclub.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.Nav;
import me.brasavel.appkit.api.Callback;
import me.brasavel.appkit.api.ErrorResponse;
import me.brasavel.appkit.imageloader.ImageCache;
import me.brasavel.appkit.imageloader.ViewImageLoader;
import me.brasavel.houseclub.R;
import me.brasavel.houseclub.api.AsyncTaskCompleteListener;
import me.brasavel.houseclub.api.ClubhouseSession;
import me.brasavel.houseclub.api.methods.UpdatePhoto;
import me.brasavel.houseclub.api.model.ImagesBorder;
import me.brasavel.houseclub.api.model.adpt_border;
import me.brasavel.houseclub.utils.AndroidUtilities;
import me.brasavel.houseclub.utils.Const;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class EditPhotoFragment extends BaseToolbarFragment implements AsyncTaskCompleteListener {

    private Button inviteButton;
    private ImageView inviterPhoto,photo, Nphoto;
    private Button followBtn,nextBtn;
    private static final int PICK_PHOTO_RESULT=22;
    private boolean self;
    private EditText firstNameInput, lastNameInput, usernameInput;
    private TextView chan_foto;
    private  String  url_photo;
    protected RecyclerView mRecyclerView;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * photo_us is the base picture for border merges: the cached bitmap of url_photo, replaced by
     * each successful crop upload.
     */
    private Bitmap photo_border,photo_us;
    private LinearLayout pn_border;
    private ImageCache.RequestWrapper reqWrapper;
    /**
     * Filled on the worker thread through WriteArray and read on the main thread only after the
     * post at the end of getImgs.
     */
    List<ImagesBorder> imagens = new ArrayList<>();
    /**
     * Set only when a border has been merged; onNextClick uses it to choose between uploading and
     * leaving.
     */
    private Uri new_photo= null;

    public static final int REQUEST_HEAD =90;


    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
        self=getArguments().getInt("id")==Integer.parseInt(ClubhouseSession.userID);
        // A null "url" means the user has no photo yet, and onCreateContentView then shows the
        // Nphoto placeholder instead.
        url_photo=getArguments().getString("url");

        // getImgs does network I/O through Jsoup, so it runs on its own thread, and the view
        // changes it needs are posted to uiHandler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getImgs();
            }
        });
        thread.start();

    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view=inflater.inflate(R.layout.photo, container, false);

        pn_border = view.findViewById(R.id.pn_broder);
        mRecyclerView = view.findViewById(R.id.rnu);

        photo = view.findViewById(R.id.photo);
        nextBtn= view.findViewById(R.id.next);

        chan_foto= view.findViewById(R.id.chan_foto);

        Nphoto= view.findViewById(R.id.Nphoto);

        Nphoto.setOnClickListener(this::onPhotoClick);
        photo.setOnClickListener(this::onPhotoClick);
        chan_foto.setOnClickListener(this::onPhotoClick);

        nextBtn.setOnClickListener(this::onNextClick);
        nextBtn.setText(getString(R.string.BioDone));

        // The existing photo is taken from ImageCache rather than loaded again, and photo_us keeps
        // the same bitmap as the base for a later border merge.
        if(url_photo != null) {
            Nphoto.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            reqWrapper = new ImageCache.RequestWrapper();
            Bitmap bitmap = ImageCache.getInstance(getActivity()).get(url_photo, null, reqWrapper, null, true);
             photo_us=bitmap;
            reqWrapper = null;
            photo.setImageBitmap(bitmap);
        }else {
            Nphoto.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            url_photo=null;
        }

        return view;

    }

    private void onPhotoClick(View view){
        // Nphoto, photo and chan_foto all open the cropper with an oval shape; it is started with
        // this fragment, so its result comes back to onActivityResult here.
        CropImage.activity()
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(getContext(),this);
    }

    private void onNextClick(View view){
        // new_photo is non-null only after a border merge in onTaskCompleted; a plain crop has
        // already been uploaded in onActivityResult, so it needs no second upload here.
        if (new_photo!=null){
            sendFileNew(new_photo);
               }else {
                Nav.goClearingStack(getActivity(), NewHome.class, null);
            }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's request code is handled; a cancelled crop matches neither result
        // branch and changes nothing.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result= CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri=result.getUri();
                Log.i("CROP_IMAGE_ACTIVITY_REQUEST_CODE"," g " + resultUri);
                    ColorDrawable placeholder=new ColorDrawable(getResources().getColor(R.color.grey));
               if (resultUri!=null){
                   // The cropped file is shown at once as a preview and then uploaded; the bitmap
                   // from a successful upload replaces the preview and becomes photo_us.
                   ViewImageLoader.load(photo, placeholder, resultUri.toString());
                   new UpdatePhoto(resultUri)
                           .wrapProgress(getActivity())
                           .setCallback(new Callback<Bitmap>() {
                               @Override
                               public void onSuccess(Bitmap bitmap){
                                    photo.setImageBitmap(bitmap);
                                    photo_us=bitmap;
                                    Nphoto.setVisibility(View.GONE);
                                    photo.setVisibility(View.VISIBLE);
                               }

                               @Override
                               public void onError(ErrorResponse error){
                                   // On failure the local preview stays in the view while photo_us
                                   // keeps its previous bitmap.
                                   error.showToast(getActivity());

                               }
                           })
                           .exec();
               }else {
                   photo.setImageDrawable(placeholder);
               }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    public void getImgs(){
        try {
            // An IOException from the fetch jumps to the catch and skips the post, so the border
            // list and panel are never made visible.
            Document doc = Jsoup.connect(Const.ServiceType.FRAMER).get();
            Log.e("Jsoup", " - i " );
            Elements elements = doc.select("div#designs img");

            if (elements.size()> 0){
                for (int i=0; i<elements.size(); i++) {
                    ImagesBorder imagesBorder=new ImagesBorder();

                    Log.e("Jsoup", " - t " + i );

                    // Each img src is prefixed with the page address and cut at its last "?": a
                    // src "f1.png?v=3" becomes FRAMER + "/f1.png". A src without "?" leaves src
                    // null, and WriteArray drops it.
                    String str = Const.ServiceType.FRAMER+"/"+elements.get(i).select("img").attr("src");
                    String k;
                    if(str != null && str.length()>0 ){
                       int index = str.lastIndexOf("?");
                        if (index !=-1) {
                             k = str.substring(0, index);
                            Log.e("Jsoup", " - k " + k);
                            imagesBorder.src = k;
                        }
                    }
                    WriteArray(imagesBorder);

                }
            }
            // The list is complete before this post, and the runnable touches views only on the
            // main thread; with no usable frames, nothing is shown.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(imagens.size()> 0){

                        Log.e("Jsoup", " - k " + imagens.size() );

                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

                        mRecyclerView.setLayoutManager(mLayoutManager);
                        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        mRecyclerView.getItemAnimator().setChangeDuration(1000);
                        mRecyclerView.setLayoutManager(mLayoutManager);


                        adpt_border mAdapter = new adpt_border(getActivity(),imagens,EditPhotoFragment.this);
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        pn_border.setVisibility(View.VISIBLE);
                    }


                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTaskCompleted(String json, int tag){

        // Handles tag 632553, where json is the address of the chosen border image rather than
        // JSON; other tags and a null value are ignored.
        if(tag ==632553) {

            if (json!=null) {

                // The permission request does not wait for the user's answer; the merge below runs
                // straight away.
                requestPermission();
                String avatarPath = AndroidUtilities.getCacheDir() + "/ava_tmp.jpg";

                reqWrapper = new ImageCache.RequestWrapper();
                // The border is taken from ImageCache by its address; when that gives no bitmap,
                // nothing changes and new_photo keeps its previous value.
                photo_border=ImageCache.getInstance(getActivity()).get(json, null, reqWrapper, null, true);
                reqWrapper = null;
                if(photo_border != null ) {
                    // The border is merged onto photo_us: the bitmap cached in onCreateContentView
                    // from url_photo, or the photo uploaded since.
                    photo.setImageBitmap(AndroidUtilities.mergeToPin(photo_border,photo_us));
                    // new_photo points at ava_tmp.jpg in the cache directory, the path that
                    // onNextClick uploads through sendFileNew.
                    new_photo=Uri.parse(avatarPath);
                }

            }
        }
    }

    public void WriteArray(ImagesBorder t){
        // Frames whose address had no "?" keep a null src and are not added.
        if (t.src !=null) {
            imagens.add(t);
        }
    }

   public void sendFileNew(Uri uri){
        // A null uri does nothing; on success the upload result is shown and the app moves to
        // NewHome with the back stack cleared, and on failure a toast shows and the user stays
        // here.
        if(uri != null) {
            new UpdatePhoto(uri)
                    .wrapProgress(getActivity())
                    .setCallback(new Callback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap bitmap){
                            photo.setImageBitmap(bitmap);
                            Nphoto.setVisibility(View.GONE);
                            photo.setVisibility(View.VISIBLE);
                            Nav.goClearingStack(getActivity(), NewHome.class, null);

                        }

                        @Override
                        public void onError(ErrorResponse error){
                            error.showToast(getActivity());
                        }
                    })
                    .exec();
        }
    }



    private void requestPermission(){

        // Both storage permissions are requested together under REQUEST_HEAD unless the system
        // says a rationale should be shown for both, in which case no request is made.
        if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) && (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
        } else {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_HEAD);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode)
        {
            case REQUEST_HEAD:
            {

            }
        }
    }

}
