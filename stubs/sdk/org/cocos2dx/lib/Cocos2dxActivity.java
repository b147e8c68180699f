// Stand-in for the cocos2d-x engine's activity: a plain Activity, so that AppActivity runs without the engine.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty here; the cocos2d-x class sets up its GL view.
 */
public class Cocos2dxActivity extends Activity {
}
