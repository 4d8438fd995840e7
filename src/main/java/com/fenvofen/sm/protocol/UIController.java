package com.fenvofen.sm.protocol;

/**
 * 控制服务
 */
public class UIController extends CallbackManager {
}
