// Stand-in for the QQ SDK's error: the callers read nothing from it, so it holds nothing.
package com.tencent.tauth;

public class UiError {
}
