/*
 * Public holder for a list of items, the total count and the current count.
 */
package com.dangdang.ReaderHD.domain;

import java.util.List;

public class DataListHolder {
   public List<?> datas; //数据
   public int dataCount;//总数
   public int currentCount;//当前数目
}
