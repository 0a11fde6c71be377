/*
 * Subclasses JPush's common service unchanged, adding no behaviour of its own.
 */
package com.quatator.route.push;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {

}
