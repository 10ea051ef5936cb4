/*
 * Robolectric checks for the app's model classes, analytics logging, status saving and
 * image-header reading. Config JSON is parsed with Gson, and the models are written to a Parcel
 * and read back to check that every field survives, nulls included. Saving takes a file placed in
 * the status folder and addresses it through a document-tree URI, then checks the copy in the
 * public Pictures folder. The last test runs Glide's header parser over small in-memory images
 * given as a non-markable stream, a ByteBuffer and a file descriptor.
 */
package com.bravolin.wappstatussaver;

import android.content.Context;
import android.net.Uri;
import android.os.*;
import android.provider.DocumentsContract;

import com.bravolin.wappstatussaver.model.*;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.*;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

import host.Phone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * After writing, the parcel's position is at the end of the data, so it is reset to 0 before
     * the creator reads the fields back in the same order.
     */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void configJsonGivesItsValuesAndDefaultsElsewhere() {
        // Gson's fromJson is lenient by default, so the single-quoted names and strings here
        // parse.
        ConfigData c = new Gson().fromJson("{'is_show_ad':false,'ads_duration':1500,'app_version':'3.0',"
                + "'fb_banner_ids':['f1','f2'],'web_ads_urls':[{'media':'m','url':'u'}]}", ConfigData.class);
        // ads_duration comes back as 1500.0, so its getter yields a Double, and the one web ad
        // entry gives url "u".
        assertEquals(Arrays.asList(false, 1500.0, "3.0", Arrays.asList("f1", "f2"), "u"), Arrays.asList(c.isShowAd(),
                c.getAdsDuration(), c.getAppVersion(), c.getFbBannerIds(), c.getWebAdsUrls().get(0).getUrl()));
        // Fields missing from the JSON keep ConfigData's own defaults: 1000, true, 0.1 and an
        // empty list.
        assertEquals(Arrays.asList(1000, true, 0.1, Collections.emptyList()), Arrays.asList(c.getAdsProgressDuration(),
                c.isShowWebAds(), c.getFirstAdShowTime(), c.getAdMobBannerIds()));
    }

    @Test
    public void parcelsRoundTripKeepingNulls() {
        ConfigData c = new ConfigData();
        // Boxed and String fields set to null must come back as null, not as false or an empty
        // string.
        c.setShowAd(null);
        c.setUpdateTitle(null);
        c.setAdsProgressDuration(7);
        c.getWebAdsUrls().add(new WebAdsUrl());
        c.getWebAdsUrls().get(0).setUrl("u");
        c.getFbBannerIds().add("f");
        ConfigData back = roundTrip(c, ConfigData.CREATOR);
        // app version "1.6" was never set, so it is the default that survives the round trip, and
        // the web ad's unset media stays null.
        assertEquals(Arrays.asList(null, null, 7, "1.6", null, "u", Collections.singletonList("f")), Arrays.asList(back.isShowAd(),
                back.getUpdateTitle(), back.getAdsProgressDuration(), back.getAppVersion(),
                back.getWebAdsUrls().get(0).getMedia(), back.getWebAdsUrls().get(0).getUrl(), back.getFbBannerIds()));

        WAMediaModel media = new WAMediaModel("p", Uri.parse("content://a/1"));
        media.setSelected(true);
        // The second model has every field null, and the String cast picks the constructor
        // overload that takes a path, so null title, path and uri are round-tripped too.
        for (WAMediaModel in : new WAMediaModel[]{media, new WAMediaModel(null, (String) null)}) {
            WAMediaModel m = roundTrip(in, WAMediaModel.CREATOR);
            assertEquals(Arrays.asList(in.getTitle(), in.getPath(), in.getUri(), in.isSelected(), in.isApi30()),
                    Arrays.asList(m.getTitle(), m.getPath(), m.getUri(), m.isSelected(), m.isApi30()));
        }
    }

    @Test
    public void analyticsTakesKeyValuePairsOnly() {
        // The name comes first, then key/value pairs: the three-argument call logs "web_ad_click
        // {banner_url=x}", and the call with a key but no value logs nothing, so the tag holds one
        // entry.
        AnalyticsHelper.getInstance(context).logEvent("web_ad_click", "banner_url", "x");
        AnalyticsHelper.getInstance(context).logEvent("odd", "banner_url");
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertEquals("web_ad_click {banner_url=x}", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void saveStatusCopiesTheStatusIntoTheGalleryFolder() throws Exception {
        // Document id in the external storage provider's "primary:" form for the status folder,
        // and it is reused in each document URI below.
        String folder = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
        // Only a.jpg is created, three bytes with modified time 1000, so gone.jpg names a file
        // that does not exist.
        Phone.put(Phone.statusFolder(false), "a.jpg", new byte[]{1, 2, 3}, 1000);
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", folder);
        for (String name : new String[]{"a.jpg", "gone.jpg"}) {
            // Both names are saved, and the missing gone.jpg must leave no file behind and throw
            // nothing.
            String status = DocumentsContract.buildDocumentUriUsingTree(tree, folder + "/" + name).toString();
            new MediaFileSaver(context).saveStatus(context, status);
        }
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StorySaver");
        // Only a.jpg reaches Pictures/StorySaver, with the same three bytes.
        assertArrayEquals(new String[]{"a.jpg"}, gallery.list());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(gallery, "a.jpg").toPath()));
    }

    // SOI, then APP1 "Exif", a big-endian TIFF header and one IFD entry: orientation (0x0112) = 6.
    static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9);
    // PNG signature and IHDR: 1x1, 8 bits, colour type 2 (no alpha).
    static final byte[] PNG = bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0);

    /**
     * Narrows each int to a byte, so the tables can mix 0xFF-style literals and chars without
     * casts.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** A stream without mark/reset, as from a file. */
    static InputStream plain(byte[] b) {
        // With markSupported false, the header utilities must cope with a stream they cannot reset
        // themselves.
        return new FilterInputStream(new ByteArrayInputStream(b)) {
            @Override public boolean markSupported() { return false; }
        };
    }

    /** One call per descriptor: on the JVM, closing a stream over the descriptor closes the descriptor. */
    static ParcelFileDescriptorRewinder descriptor(byte[] b) throws IOException {
        // Each call writes its own temp file and opens it read-only, so no two reads share a
        // descriptor.
        File file = File.createTempFile("status", ".img");
        Files.write(file.toPath(), b);
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void imageHeadersGiveOrientationAndTypeWithGlidesParser() throws Exception {
        // The pool lends the byte arrays the header utilities use while reading.
        ArrayPool pool = new LruArrayPool();
        List<ImageHeaderParser> glide = Collections.singletonList(new DefaultImageHeaderParser());
        // The stream, ByteBuffer and descriptor sources must all give orientation 6 for JPEG and
        // type PNG for PNG.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(glide, plain(JPEG), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(glide, plain(PNG), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(glide, ByteBuffer.wrap(PNG)));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(glide, descriptor(JPEG), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(glide, descriptor(PNG), pool));
        // With no parsers in the list, orientation falls back to -1 and type to UNKNOWN.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(Collections.emptyList(), plain(JPEG), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(Collections.emptyList(), plain(PNG), pool));
    }
}
