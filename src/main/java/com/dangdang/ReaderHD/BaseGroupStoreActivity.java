package com.dangdang.ReaderHD;

/**
 * 此父控制继承于BaseGroupActivity,但只可供商城界面使用,涉及到版权与内容的仍建议直接继承BaseGroupActivity
 * @see BaseGroupActivity
 */
public abstract class BaseGroupStoreActivity extends BaseGroupActivity {

}
