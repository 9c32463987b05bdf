package com.torvarel.zalmeto.control;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torvarel.zalmeto.StudyPlan.AppHost;
import com.torvarel.zalmeto.bean.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that call the account server stand-in (fresh data per class) through the app's classes. */
public abstract class ServerCalls extends AppHost {
	protected Context context;
	protected CommonUserControler controler;

	@Before
	public void setUpContext() {
		context = RuntimeEnvironment.getApplication();
		// Clearing drops any uid an earlier test left, so each test starts logged out.
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear().commit();
		controler = new CommonUserControler(context);
	}

	/**
	 * Every helper stores a non-null array or a boxed Integer, so any callback run ends the wait.
	 */
	public static <T> T await(AtomicReference<T> box) {
		waitFor(() -> box.get() != null);
		return box.get();
	}

	/** {code, msg} */
	protected static Object[] string(Consumer<CommonUserControler.StringDataCallBack> call) {
		AtomicReference<Object[]> box = new AtomicReference<>();
		call.accept((code, msg) -> box.set(new Object[] { code, msg }));
		return await(box);
	}

	/** {code, list, map} */
	protected static Object[] list(Consumer<CommonUserControler.ArrayListDataCallBack> call) {
		AtomicReference<Object[]> box = new AtomicReference<>();
		call.accept((code, list, map) -> box.set(new Object[] { code, list, map }));
		return await(box);
	}

	/** {res, user} */
	protected static Object[] user(Consumer<CommonUserControler.RegisterAndLoginCallBack> call) {
		AtomicReference<Object[]> box = new AtomicReference<>();
		call.accept((res, user) -> box.set(new Object[] { res, user }));
		return await(box);
	}

	/** updateCommonUserInfo's code */
	protected int refresh() {
		AtomicReference<Integer> box = new AtomicReference<>();
		controler.updateCommonUserInfo(box::set);
		return await(box);
	}

	protected static User account(String name, String password, String device) {
		User user = new User();
		user.setUserName(name);
		user.setUserPsw(password);
		user.setDriverCode(device);
		return user;
	}

	/** The gold the app's own plan rewards give: 0.75 each time. */
	protected void earnGold(int rewards) {
		// Each addGold of "0.75" must answer code 1. 0.75 is the largest reward the server
		// accepts, so earnGold(2) gives 1.5 gold.
		for (int i = 0; i < rewards; i++)
			assertEquals(1, string(c -> controler.addGold("0.75", c))[0]);
	}

	protected File file(String name, String content) throws IOException {
		// Written into the app's cache dir; a file with that name is overwritten.
		File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	protected static String fetch(String url) throws IOException {
		// Reads the whole response and decodes it as UTF-8 text.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
