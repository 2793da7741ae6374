// Stand-in for the UC game SDK: named parameters of an SDK call.
package cn.uc.gamesdk.param;

import java.util.TreeMap;

public class SDKParams extends TreeMap<String, Object> {
}
