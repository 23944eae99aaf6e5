package com.syrenex.app.ui.view.web;

/**
 * 待处理操作检查器接口
 * <p>
 * 需要跳转到其他页面再返回的功能处理器实现此接口，
 * 在 consumePending() 中消费自身的待处理标志：
 * <ul>
 *     <li>返回 true → 本次消费了待处理操作</li>
 *     <li>返回 false → 无需处理，跳过</li>
 * </ul>
 *
 * @see PermissionHandler    权限请求/重试
 * @see PhoneStateHandler    读取手机状态
 * @see ShareHandler         分享
 */
public interface PendingResultChecker {
    /**
     * 检查并消费待处理的操作
     *
     * @return true=本次消费了待处理操作；
     *         false=无待处理操作
     */
    boolean consumePending();
}
