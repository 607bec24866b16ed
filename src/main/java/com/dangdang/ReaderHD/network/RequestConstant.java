/*
 * Collects the fixed values requests are built from: tag strings that group multiAction and block
 * calls, the enum of server actions, each carrying its ready-made "action=..." query pair, and the
 * small enums that BaseRequest implementations return for priority, HTTP mode and data type.
 * Nothing here holds mutable state; every value is a compile-time constant or an enum constant.
 */
package com.dangdang.ReaderHD.network;

/**
 * All members are static nested types, reached as RequestConstant.X without an instance.
 */
public class RequestConstant {

    /** multiAction接口按 tag 分类 */
    public static class MultiActionTag {
        /** 电子书书城接口相关 TAG */
        public static final String TAG_BOOK_LOAD = "tag_book_load";
        /** 电子书详情相关 TAG */
        public static final String TAG_DETAIL = "tag_detail";
        /** 购物车专用TAG*/
        public static final String TAG_CART = "tag_cart";
        /**字体相关接口  */
        public static final String TAG_FONT = "tag_font";
    }

    /**block 接口 按tag 分类 */
    public static class BlockActionTag {
        /**更新样式表 */
        public static final String TAG_CSS_UPDATE = "tag_css_update";
    }

    /**
     * 当当服务器接口方法
     */
    public enum DangDang_Method {
        /** 获取图片 */
        GetPic("action=getPic"),
        /** 版本升级 */
        Upgrade("action=update"),
        /** 用户反馈 */
        UserFeedback("action=userFeedback"),
        /** 当当币支付*/
        PayByDdMoney("action=payByDdMoney"),
        /** 激活当当币 */
        ActivateDdMoney("action=activateDdMoney"),
        /** 查询当当币 */
        GetAccountOfDdMoney("action=getAccountOfDdMoney"),
        /** 分享列表 */
        GetFavList("action=getFavList"),
        /** 地址信息 */
        GetCustAddress("action=getCustAddress"),
        /** 地址列表 */
        GetAddressList("action=getAddressList"),
        /** 新增地址 */
        AddCustAddress("action=addCustAddress"),
        /** 修改地址  */
        ModifyCustAddress("action=modifyCustAddress"),
        /** 删除地址  */
        DeleteCustAddress("action=deleteCustAddress"),
        /** 删除分享  */
        DeleteFavorite("action=deleteFavorite"),
        /** 获取用户地址信息  */
        GetCustAddressInfo("action=getCustAddressInfo"),
        /** 解绑.*/
        Unbind("action=unbind"),
        /** 登出.*/
        Logout("action=logout"),
        /** 注册. */
        Register("action=register"),
        /** 绑定. */
        Bind("action=bind"),
        /** 登录.*/
        Login("action=login"),
        /** 添加图书评论. */
        AddBookComment("action=addBookComment"),
        /** 获取评论. */
        GetComment("action=GetComment"),
        /** 购买图书单. */
        GetBuyBookList("action=getBuyBookList"),
        /** 书架内容. */
        GetBookList("action=bookList"),
        /** 字体列表. */
        UserFontList("action=userFontList"),
        /** 测试接口. */
        TestDownload("action=testDownload"),
        /** 获取书文件. */
        GetBookFile("action=getBookFile"),
        /** 获取赠书文件 */
        GetReadBookFile("action=getReadBookFile"),
        /** 获取赠书授权 */
        GetReadBookCertificate("action=getReadBookCertificate"),
        /** 订单列表. */
        GetOrderList("action=getOrderList"),
        /** 订单详情. */
        GetOrderDetail("action=getOrderDetail"),
        /** 获取授权凭证. */
        GetFullBookCertificate("action=getFullBookCertificate"),
        /** 添加到购物车. */
        AppendCart("action=appendCart"),
        /**  查询图书详情. */
        GetBookInfo("action=getBookInfo"),
        /** 添加到分享书架. */
        AddFavoriteNew("action=addFavoriteNew"),
        /** 购物车删除. */
        DeleteCart("action=deleteCart"),
        /** 购物车数量更新. */
        UpdateCart("action=updateCart"),
        /** 获取购物车产品列表. */
        GetCart("action=getCart"),
        /** 绑定官方赠书权限 .*/
        BindFreeBookAuthority("action=bindFreeBookAuthority"),
        /** 图书支付（免费图书) .*/
        SaveEbookPayment("action=saveEbookPayment"),
        /** 图书支付（免费图书订单流程查询接口） .*/
        GetEbookOrderFlow("action=getEbookOrderFlow"),
        /** 纸质图书支付订单流程查询 .*/
        GetOrderFlow("action=getOrderFlow"),
        /** 发票信息获取 .*/
        GetInvoice("action=getInvoice"),
        /** 送货方式保存 .*/
        SaveShipment("action=saveShipment"),
        /** 保存用户选择的支付方式 .*/
        SavePayment("action=savePayment"),
        /** 保存发票信息 .*/
        SubmitInvoice("action=submitInvoice"),
        /** 提交订单 .*/
        SubmitOrder("action=submitOrder"),
        /**  保存用户选择的送货地址.*/
        SaveShipAddress("action=saveShipAddress"),
        /** 查询当前用户已购电子书目数量.*/
        TotalNumOfBuyBook("action=totalNumOfBuyBook"),
        /** 获取支付信息.*/
        PaymentInfo("action=paymentInfo"),
        /** 保存支付宝支付信息.*/
        Alipay("action=alipay"),
        /** 提交电子书购买信息.*/
        SubmitEbookOrder("action=submitEbookOrder"),
        /** 根据url下载书.*/
        DownloadAsUrl("action=downloadAsUrl"),
        /** 下载书 */
        Download("action=download"),
        /** 书城首页接口 */
        Block("action=block"),
        /**
         * Its value differs from Block's only by the "ofPublic" suffix on the action name;
         * MultiActionOfPublic below pairs with MultiAction the same way.
         */
        BlockofPublic("action=blockofPublic"),
        /** 免费字体接口 */
        GetFreeFont("action=blockOfGetFreeFont"),
        /** 推荐榜单与分类 */
        GetRecommandCategorys("action=blockOfRecommandCategorys"),
        /** 书城其他楼层接口 */
        MultiAction("action=multiAction"),
        /**
         * The action value capitalizes "Of" here ("multiActionOfPublic") but not in
         * "blockofPublic", so copy each value exactly rather than deriving one from another.
         */
        MultiActionOfPublic("action=multiActionOfPublic"),
        /** 字体接口 */
        MultiActionOfGetFonts("action=multiActionOfGetFonts"),
        /** 字体接口 */
        MultiActionOfGetCBFonts("action=multiActionOfGetCBFonts"),
        /** 绑定优惠卷.*/
        BindCoupon("action=bindCoupon"),
        /**获取有效优惠卷.*/
        GetValidCoupon("action=validCoupon"),
        /**获取推荐书单.*/
        RecommendBookList("action=recommendBookList"),
        /**获取分类列表.*/
        GetBookCategories("action=getBookCategories"),
        /**获取纸质书分类列表.*/
        GetPaperBookCategories("action=getPaperBookCategories"),
        /**获取畅销书，最新书，特价书列表.*/
        UniqueBookList("action=uniqueBookList"),
        /**获取口碑好书列表.*/
        RangeBookList("action=rangeBookList"),
        /**纸质图书畅销列表.*/
        PaperBestSell("action=bestSell"),
        /**图书排行.*/
        PaperStartRanking("action=startRanking"),
        /**图书新书热卖.*/
        PaperNewHotSell("action=newHotSell"),
        /**按照分类获取电子书列表*/
        GetBookListOfCategory("action=getBookListOfCategory"),
        /**按照分类获取纸质书列表*/
        GetPaperBookListOfCategory("action=getPaperBookListOfCategory"),
        /**获取电子书分类的推荐列表 */
        GetProductRecommendList("action=getProductRecommendList"),
        /**查找相关电子书列表 */
        SearchEbookList("action=searchBooks"),
        /**查找相关纸质书列表 */
        SearchPbookList("action=searchPaperBooks"),
        /**获取专栏推荐 */
        GetBookColumnList("action=getBookColumnList"),
        /**获取电子书评论 */
        GetBookComments("action=getBookComments"),
        /**获取纸质书评论 */
        GetPaperBookComments("action=getPaperBookComments"),
        /**获取猜你喜欢  */
        Guessulike("action=guessulike"),
        /**获取首页特价等主题书 */
        HomeUniqueBookList("action=HomeUniqueBookList"),
        /**获取首页大 Banner */
        GetMainBanner("action=getMainBanner"),
        /** 优惠券支付 */
        PayByCoupon("action=payByCoupon");

        /**
         * Holds the whole "action=name" pair, not just the name. Constant names do not always
         * match their values: SearchEbookList sends "searchBooks", GetValidCoupon sends
         * "validCoupon", PaperBestSell sends "bestSell", and GetComment and HomeUniqueBookList
         * keep a leading capital, so look an action up by its value.
         */
        private String mMethod;

        /**
         * Enum constructors run once per constant when the enum class initializes, so each value
         * is fixed for the life of the process.
         */
        DangDang_Method(String method) {
            mMethod = method;
        }

        /**
         * 获取METHOD
         * 
         * @return 接口 action 参数
         */
        public String getMethod() {
            // Returns the stored pair unchanged, with no leading '?' or '&', so whatever it is
            // joined to must supply the separator; DangDangParams.setUrl adds none.
            return mMethod;
        }
    }

    /**
     * 优先级
     */
    public enum Priority {
        /**
         * Declared LOW before HIGH, so ordinal() and compareTo rank LOW as 0 and HIGH as 1;
         * reordering the constants changes both.
         */
        LOW, HIGH;
    }
    /**
     * 请求形式
     */
    public enum HttpMode {
        /**
         * Each request returns one of these from getHttpMode; the interface pairs POST with the
         * parameter string from getPost.
         */
        GET, POST;
    }

    /**
     * 数据类型
     *
     */
    public enum DataType {
        /**
         * The type returned by getDataType; TXET is the constant's spelling as it stands and must
         * be matched exactly in any switch or valueOf call.
         */
        PIC, TXET, BYTE;
    }
}
