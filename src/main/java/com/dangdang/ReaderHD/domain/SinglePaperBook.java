package com.dangdang.ReaderHD.domain;

/**
 * 纸书：纸书榜单（畅销、新书热卖、星级排行）中的一本书。所用字段与 SingleBook 相同。
 */
public class SinglePaperBook extends SingleBook {
}
