package com.android.Mobi.fmutils;

public interface Network {
    /**
     * 创建一个发送请求的实现类,
     *
     * @param request 请求类
     * @return
     * @throws FMutilsError
     */
    public NetworkResponse performRequest(Request<?> request) throws FMutilsError;
    public void setDelivery(Delivery delivery);
}
