package com.solletia.kuaiwan.service;

/*
 * 缓存服务
 */
public class CacheService{
}
