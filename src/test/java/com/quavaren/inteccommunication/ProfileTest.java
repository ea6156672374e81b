package com.quavaren.inteccommunication;

import static com.quavaren.inteccommunication.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.quavaren.dispatchsupportcx.R;

import dispatchstub.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import util.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        signIn();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static boolean showsPicture(Activity screen) {
        return ((ImageView) screen.findViewById(R.id.profileimg)).getDrawable() != null;
    }

    @Test
    public void showsTheStoredProfileAndDownloadsItsPicture() throws Exception {
        server.images.put("T100.png", png());
        MyprofileActivity screen = open(MyprofileActivity.class);
        idle();
        assertEquals("Welcome Ada Field!", text(screen, R.id.headertext));
        assertEquals("T100", text(screen, R.id.techid));
        assertEquals("Ada Field", text(screen, R.id.techname));
        assertEquals("555-0100", text(screen, R.id.techcontact));
        assertEquals(true, showsPicture(screen));
    }

    @Test
    public void updateSendsTheNewContactAndAnEmptyOneToasts() {
        MyprofileActivity screen = open(MyprofileActivity.class);
        type(screen, R.id.techcontact, "555-0199");
        click(screen, R.id.buttonupdate);
        assertEquals("555-0199", server.technicians.get("T100").contact);
        assertEquals("555-0199", ApiHelper.getPreference("contact", RuntimeEnvironment.getApplication()));
        assertEquals("Profile updated successfully", toast());
        type(screen, R.id.techcontact, "");
        click(screen, R.id.buttonupdate);
        assertEquals("Please enter phone number", toast());
    }

    @Test
    public void aPickedPictureUploadsAsAFileAndTheStoredCopyIsShown() throws Exception {
        File picture = File.createTempFile("picked", ".png");
        Files.write(picture.toPath(), png());
        MyprofileActivity screen = open(MyprofileActivity.class);
        screen.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        String stored = server.technicians.get("T100").image;
        assertNotEquals("T100.png", stored);
        assertArrayEquals(png(), server.images.get(stored));
        assertEquals(stored, ApiHelper.getPreference("techimg", RuntimeEnvironment.getApplication()));
        assertEquals("Profile image saved successfully.", toast());
        assertEquals(true, showsPicture(screen));

        Files.write(picture.toPath(), "not a picture".getBytes());
        screen.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        assertEquals("Please try again.", toast());
        assertEquals(stored, server.technicians.get("T100").image);
    }

    @Test
    public void aCroppedPictureUploadsAsBase64() {
        MyprofileActivity screen = open(MyprofileActivity.class);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
        assertEquals("Profile image saved successfully.", toast());
        String stored = server.technicians.get("T100").image;
        assertNotNull(server.images.get(stored));
        assertEquals(stored, ApiHelper.getPreference("techimg", RuntimeEnvironment.getApplication()));
    }
}
