package com.alnoro.jallator.workflow.pages.shoppingcart;

import static com.jallator.shippingaddress.BackendTestSupport.post;
import static com.jallator.shippingaddress.BackendTestSupport.waitFor;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.utilities.networking.UploadQueue;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.google.gson.JsonObject;
import com.jallator.shippingaddress.BackendTestSupport;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.nio.file.Files;

import server.BackendServer;

/**
 * A signed-in customer of the backend stand-in with the launch data's price table, an empty cart
 * and a shipping address, and photos put in the cart as the photo picker does.
 */
public abstract class CartTestBase {
    protected BackendServer backend;

    @Before
    public void signIn() throws Exception {
        backend = BackendTestSupport.startBackend("ann@example.com");
        // The region first, as at launch: a region change signs the user out.
        LocaleManager.sharedManager().detectRegion();
        waitFor(() -> "US".equals(LocaleManager.sharedManager().getCountry()));
        // As after a sign-in: the app keeps the server's account reply, and the preferences of the
        // launch data give it the price table.
        JsonObject login = post(backend, "account.login", "email=ann@example.com&password=secret1");
        AccountManager.updateAccountInfo(new JSONObject(login.toString()));
        JsonObject launch = post(backend, "app.launch", "multiple_data={\"preferences\":{}}");
        Price.onUpdateSuccess(new JSONObject(launch.getAsJsonObject("preferences").toString()));
        // A print order starts as the home screen starts one, with no deal left pending by
        // an earlier test.
        UpsellManager.getInstance().resetUpsellSource();
        UpsellSession.getInstance().reset();
        UpsellSession.getInstance().setUpsellPending(false);
        Cart.getInstance().resetCart();
        Cart.getInstance().setPromoCode("");
        Cart.getInstance().setShippingAddress(address());
    }

    @After
    public void stop() {
        backend.stop();
        ServerConfig.saveServer(ServerKind.LIVE, null);
    }

    protected static ShippingAddress address() {
        ShippingAddress address = new ShippingAddress();
        address.id = "1";
        address.firstName = "Ann";
        address.lastName = "Lee";
        address.address1 = "12 Main St";
        address.city = "Springfield";
        address.state = "IL";
        address.zipCode = "62701";
        address.country = "US";
        return address;
    }

    /** A photo file in the cart with count prints of size (and no other), not yet uploaded. */
    protected static Cart.CartItem addPhoto(String id, String size, int count) throws Exception {
        File file = File.createTempFile("photo" + id, ".jpg");
        Files.write(file.toPath(), ("photo " + id).getBytes("UTF-8"));
        Photo photo = new Photo();
        photo.id = id;
        photo.path = file.getPath();
        photo.from = Source.Local;
        photo.width = 3000;
        photo.height = 2000;
        Cart.CartItem item = Cart.getInstance().addPrintPhoto("file://" + file.getPath(), null, file.getPath(), photo);
        item.setSizeCount("4x6", 0);
        item.setSizeCount(size, count);
        return item;
    }

    /** As addPhoto, uploaded as the upload screen does before the cart opens. */
    protected static Cart.CartItem addUploadedPhoto(String id, String size, int count) throws Exception {
        Cart.CartItem item = addPhoto(id, size, count);
        UploadQueue.sharedController().queueUpload(item.getItemId());
        waitFor(() -> item.getSyncInfo().uploadCompleted);
        return item;
    }

}
