// Stand-in for the game's native library behind jniHelper: records what reaches the game and prints it.
package org.cocos2dx.lib;

import com.cynovio.two.jniHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(jniHelper.class)
public class ShadowJniHelper {

	public static final List<Object> received = new CopyOnWriteArrayList<Object>();

	@Implementation
	protected static void BuyAllObject(int flag) {
		System.out.println("game: BuyAllObject(" + flag + ")");
		received.add(flag);
	}

	@Implementation
	protected static void SendVersionResource(String filePath) {
		System.out.println("game: SendVersionResource(" + filePath + ")");
		received.add(filePath);
	}
}
