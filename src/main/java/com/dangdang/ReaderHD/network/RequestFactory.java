/*
 * Builds the request objects the network layer sends, one factory method per server call. Each
 * method creates a new request object of its own class, hands the arguments to that object's
 * setter in the order they were given, and returns it typed as BaseRequest, so callers can treat
 * every request through that one base type. The class has no fields, so it shares no state between
 * calls: methods can be called in any order, and each call gives back an independent object. The
 * download-style methods also call setDownloadParamater with a start offset, a size and a target
 * File, on the same object.
 */
package com.dangdang.ReaderHD.network;

import com.dangdang.ReaderHD.network.request.ActivateDdMoneyRequest;
import com.dangdang.ReaderHD.network.request.AddBookCommentRequest;
import com.dangdang.ReaderHD.network.request.AddCustAddressRequest;
import com.dangdang.ReaderHD.network.request.AddFavoriteNew;
import com.dangdang.ReaderHD.network.request.Alipay;
import com.dangdang.ReaderHD.network.request.AppendCart;
import com.dangdang.ReaderHD.network.request.BindCouponRequest;
import com.dangdang.ReaderHD.network.request.BindFreeBookAuthority;
import com.dangdang.ReaderHD.network.request.BindRequest;
import com.dangdang.ReaderHD.network.request.BlockActionOfPublicRequest;
import com.dangdang.ReaderHD.network.request.BlockOfGetFreeFontRequest;
import com.dangdang.ReaderHD.network.request.BlockOfGetRecommandBooksRequest;
import com.dangdang.ReaderHD.network.request.DeleteCart;
import com.dangdang.ReaderHD.network.request.DeleteCustAddressRequest;
import com.dangdang.ReaderHD.network.request.DeleteFavoriteRequest;
import com.dangdang.ReaderHD.network.request.DownloadAsGetBookFileRequest;
import com.dangdang.ReaderHD.network.request.DownloadAsGetReadBookFileRequest;
import com.dangdang.ReaderHD.network.request.DownloadAsUrlRequest;
import com.dangdang.ReaderHD.network.request.DownloadRequest;
import com.dangdang.ReaderHD.network.request.GetAccountOfDdMoneyRequest;
import com.dangdang.ReaderHD.network.request.GetAddressListRequest;
import com.dangdang.ReaderHD.network.request.GetBookCategoriesAsPaperRequest;
import com.dangdang.ReaderHD.network.request.GetBookCategoriesRequest;
import com.dangdang.ReaderHD.network.request.GetBookColumnListRequest;
import com.dangdang.ReaderHD.network.request.GetBookCommentsRequest;
import com.dangdang.ReaderHD.network.request.GetBookInfo;
import com.dangdang.ReaderHD.network.request.GetBookListOfCategoryRequest;
import com.dangdang.ReaderHD.network.request.GetBookListOfPaperCategoryRequest;
import com.dangdang.ReaderHD.network.request.GetBookListRequest;
import com.dangdang.ReaderHD.network.request.GetBuyBookListRequest;
import com.dangdang.ReaderHD.network.request.GetCart;
import com.dangdang.ReaderHD.network.request.GetComment;
import com.dangdang.ReaderHD.network.request.GetCustAddressInfoRequest;
import com.dangdang.ReaderHD.network.request.GetCustAddressRequest;
import com.dangdang.ReaderHD.network.request.GetEbookOrderFlow;
import com.dangdang.ReaderHD.network.request.GetFavListRequest;
import com.dangdang.ReaderHD.network.request.GetFullBookCertificateRequest;
import com.dangdang.ReaderHD.network.request.GetInvoice;
import com.dangdang.ReaderHD.network.request.GetMainBannerRequest;
import com.dangdang.ReaderHD.network.request.GetOrderDetailRequest;
import com.dangdang.ReaderHD.network.request.GetOrderFlow;
import com.dangdang.ReaderHD.network.request.GetOrderListRequest;
import com.dangdang.ReaderHD.network.request.GetPaperBookCommentsRequest;
import com.dangdang.ReaderHD.network.request.GetPicRequest;
import com.dangdang.ReaderHD.network.request.GetProductRecommendList;
import com.dangdang.ReaderHD.network.request.GetReadBookCertificateRequest;
import com.dangdang.ReaderHD.network.request.GetSearchListRequest;
import com.dangdang.ReaderHD.network.request.GetUserFontListRequest;
import com.dangdang.ReaderHD.network.request.GetValidCouponRequest;
import com.dangdang.ReaderHD.network.request.GuessulikeRequest;
import com.dangdang.ReaderHD.network.request.HomeuniqueBookListRequest;
import com.dangdang.ReaderHD.network.request.LoginRequest;
import com.dangdang.ReaderHD.network.request.LogoutRequest;
import com.dangdang.ReaderHD.network.request.ModifyCustAddressRequest;
import com.dangdang.ReaderHD.network.request.MultiActionOfGetCBFontsRequest;
import com.dangdang.ReaderHD.network.request.MultiActionOfGetFontsRequest;
import com.dangdang.ReaderHD.network.request.MultiActionOfPublicRequest;
import com.dangdang.ReaderHD.network.request.PaperBestSellRequest;
import com.dangdang.ReaderHD.network.request.PaperNewHotSellRequest;
import com.dangdang.ReaderHD.network.request.PaperStartRankingRequest;
import com.dangdang.ReaderHD.network.request.PayByCouponRequest;
import com.dangdang.ReaderHD.network.request.PayByDdMoneyRequest;
import com.dangdang.ReaderHD.network.request.PaymentInfo;
import com.dangdang.ReaderHD.network.request.RangeBookListRequest;
import com.dangdang.ReaderHD.network.request.RecommendBookListRequest;
import com.dangdang.ReaderHD.network.request.RegisterRequest;
import com.dangdang.ReaderHD.network.request.SaveEbookPayment;
import com.dangdang.ReaderHD.network.request.SavePayment;
import com.dangdang.ReaderHD.network.request.SaveShipAddress;
import com.dangdang.ReaderHD.network.request.SaveShipment;
import com.dangdang.ReaderHD.network.request.SubmitEbookOrder;
import com.dangdang.ReaderHD.network.request.SubmitInvoice;
import com.dangdang.ReaderHD.network.request.SubmitOrder;
import com.dangdang.ReaderHD.network.request.TestDownloadRequest;
import com.dangdang.ReaderHD.network.request.TotalNumOfBuyBook;
import com.dangdang.ReaderHD.network.request.UnbindRequest;
import com.dangdang.ReaderHD.network.request.UniqueBookListRequest;
import com.dangdang.ReaderHD.network.request.UpdateCart;
import com.dangdang.ReaderHD.network.request.UpgradeRequest;
import com.dangdang.ReaderHD.network.request.UserFeedbackRequest;

import java.io.File;

/**
 * No method checks or defaults its arguments. A null, an empty string, a zero or a negative int
 * reaches the request object exactly as the caller passed it. Any validation has to happen at the
 * call site or inside the request classes.
 */
public class RequestFactory
{

	public BaseRequest getPic(String iconUrl, String cardHeight, int cardWidth, String iconId) {

		GetPicRequest downloadRequest = new GetPicRequest();
		// The height arrives as a String while the width arrives as an int. Both are passed on
		// unconverted, height first, with the icon URL before them and the icon id last.
		downloadRequest.setParamater(iconUrl, cardHeight, cardWidth, iconId);

		return downloadRequest;

	}


	//检测更新接口
	public BaseRequest update(String software, String appVersion) {

		UpgradeRequest upgradeRequest = new UpgradeRequest();
		// No version comparison happens here. The software name and app version strings are stored
		// on the upgrade request as given.
		upgradeRequest.setParamater(software, appVersion);

		return upgradeRequest;
	}

	//用户反馈接口
	public BaseRequest userFeedback(int type, String terminalid, String software, String version, String remark, String model, String os, String mobile, String email, String customerID) {
		UserFeedbackRequest feedbackRequest = new UserFeedbackRequest();
		// All ten feedback values go into one setter call, in the same order as this method's
		// parameter list. type is the only int. The contact fields (mobile, email) and customerID
		// are plain strings and are not checked for null or empty here.
		feedbackRequest.setParamater(type, terminalid, software, version, remark, model, os, mobile, email, customerID);

		return feedbackRequest;
	}

	//激活当当币
	public BaseRequest activateDdMoney(String ordersource, String from_url, String name, String code) {
		ActivateDdMoneyRequest activateDdMoneyRequest = new ActivateDdMoneyRequest();
		// The order source, the source URL, the name and the code are set together in one call. No
		// check on the code is made before the request is built.
		activateDdMoneyRequest.setParamater(ordersource, from_url, name, code);

		return activateDdMoneyRequest;

	}

	//获取当当币账户余额信息
	public BaseRequest getAccountOfDdMoney() {

		// No setter is called, so this request carries no caller-supplied values from this
		// factory.
		GetAccountOfDdMoneyRequest getAccountOfDdMoneyRequest = new GetAccountOfDdMoneyRequest();
		return getAccountOfDdMoneyRequest;
	}

	//当当币购买
	public BaseRequest payByDdMoney(String cart_id, String truetotal, String ordersource, String from_url) {

		PayByDdMoneyRequest payByDdMoneyRequest = new PayByDdMoneyRequest();
		// truetotal is a String that is neither parsed nor formatted here, so a value such as
		// "12.50" reaches the request character for character. The cart id comes first, ahead of
		// the order source and source URL.
		payByDdMoneyRequest.setParamater(cart_id, truetotal, ordersource, from_url);

		return payByDdMoneyRequest;
	}

	//运送地址存储接口
	public BaseRequest saveShipAddress(String uid, String receiverName, String detailAddress, String postcode, String addressCountry, String addressProvince, String addressCity, String addressRegion, String permanentid, String tel, String mobile, String usePreOrEdit, String ordersource, String fromUrl) {

		SaveShipAddress saveShipAddress = new SaveShipAddress();
		// Fourteen strings are passed by position. Because they all share one type, the compiler
		// will not catch a swap such as tel with mobile or addressCity with addressRegion. Call
		// sites must follow this exact order.
		saveShipAddress.setParamater(uid, receiverName, detailAddress, postcode, addressCountry, addressProvince, addressCity, addressRegion, permanentid, tel, mobile, usePreOrEdit, ordersource, fromUrl);

		return saveShipAddress;
	}

	//收藏列表接口
	public BaseRequest getFavList() {
		// Returned exactly as constructed, with no setter call and no parameters.
		GetFavListRequest fileRequest = new GetFavListRequest();

		return fileRequest;
	}

	//获取当前用户地址信息列表
	public BaseRequest getCustAddress(String authorId) {
		GetCustAddressRequest custAddressRequest = new GetCustAddressRequest();
		// The single string, named authorId here, is the only value given to the address-list
		// request.
		custAddressRequest.setParamater(authorId);
		return custAddressRequest;
	}

	//通过parentId获取下级地址列表
	public BaseRequest getAddressList(int parentId) {
		GetAddressListRequest usernameRequest = new GetAddressListRequest();
		// Only the int id is forwarded. The factory keeps no record of earlier calls, so a caller
		// stepping down several levels must carry the chosen ids itself.
		usernameRequest.setParamater(parentId);
		return usernameRequest;
	}

	//订单列表接口
	public BaseRequest getOrderList(int index, int pageCount) {
		GetOrderListRequest getOrderListRequest = new GetOrderListRequest();
		// No range check is made, so an index of 0, a negative page count or an oversized page
		// count all reach the request unchanged.
		getOrderListRequest.setParamater(index, pageCount);
		return getOrderListRequest;
	}

	//订单详细信息
	public BaseRequest getOrderDetail(String orderId) {
		GetOrderDetailRequest getOrderDetailRequest = new GetOrderDetailRequest();
		getOrderDetailRequest.setParamater(orderId);
		return getOrderDetailRequest;
	}

	//添加地址接口
	public BaseRequest addCustAddress(String postaddress, int capitalId, int countryId, String mobile, String postcode, int provincId, String realname, int regionId, String tel, int isdefaultaddress, String unionid, String ordersource, String fromUrl) {
		AddCustAddressRequest addCustAddressRequest = new AddCustAddressRequest();
		// Thirteen arguments mix types. capitalId, countryId, provincId and regionId are ints,
		// while mobile, postcode and tel are strings. isdefaultaddress is an int rather than a
		// boolean. unionid, ordersource and fromUrl close the list.
		addCustAddressRequest.setParamater(postaddress, capitalId, countryId, mobile, postcode, provincId, realname, regionId, tel, isdefaultaddress, unionid, ordersource, fromUrl);
		return addCustAddressRequest;

	}

	//已购图书总数
	public BaseRequest totalNumOfBuyBook() {
		TotalNumOfBuyBook totalNumOfBuyBook = new TotalNumOfBuyBook();
		// Like the favourites list, this request is returned without any setter call.
		return totalNumOfBuyBook;

	}

	//收藏添加接口
	public BaseRequest addFavoriteNew(String prodid) {

		AddFavoriteNew addFavoriteNew = new AddFavoriteNew();
		// The product id is the only value set on the add-favourite request.
		addFavoriteNew.setParamater(prodid);
		return addFavoriteNew;
	}

	//查看购物车
	public BaseRequest getCart(String cartId, String ordersource, String fromUrl) {
		GetCart getCart = new GetCart();
		// The cart id, order source and source URL strings recur across many cart and checkout
		// methods below. In this one they are the whole parameter set.
		getCart.setParamater(cartId, ordersource, fromUrl);
		return getCart;
	}

	//获取相似书籍推荐
	public BaseRequest getProductRecommendList(String code) {
		GetProductRecommendList recommendList = new GetProductRecommendList();
		// The code string is the single value handed to the recommendation request.
		recommendList.setParamater(code);

		return recommendList;
	}

	//获取评论接口
	public BaseRequest GetComment(String code) {
		GetComment recommendList = new GetComment();
		// This public method name starts with a capital letter, matching the GetComment class it
		// builds. The local variable named recommendList holds a GetComment instance.
		recommendList.setParamater(code);

		return recommendList;
	}

	//添加购物车
	public BaseRequest appendCart(String id, String ordersource, String from_url, String authorId, String cartId) {

		AppendCart appendCart = new AppendCart();
		// The product id comes first and the cart id last, after the author id. This order differs
		// from getCart, where the cart id comes first.
		appendCart.setParamater(id, ordersource, from_url, authorId, cartId);

		return appendCart;
	}


	//支付信息
	public BaseRequest paymentInfo(String sessionId, String truetotal) {
		PaymentInfo paymentInfo = new PaymentInfo();
		// Only the session id and the total string are set. No cart id or source fields are
		// involved, unlike the cart methods.
		paymentInfo.setParamater(sessionId, truetotal);

		return paymentInfo;
	}

	//支付宝支付
	public BaseRequest alipay(String sessionId, String truetotal, String isTest) {
		Alipay alipay = new Alipay();
		// isTest is a String, not a boolean, and is forwarded unchanged as the third value after
		// the session id and total.
		alipay.setParamater(sessionId, truetotal, isTest);

		return alipay;
	}

	//免费书籍下载授权
	public BaseRequest bindFreeBookAuthority(String id) {
		BindFreeBookAuthority bindFreeBookAuthority = new BindFreeBookAuthority();
		// A single id string is set on the free-book authority request.
		bindFreeBookAuthority.setParamater(id);

		return bindFreeBookAuthority;
	}

	//购物车,删除图书
	public BaseRequest deleteCart(String cart_id, String basket, String ordersource, String from_url) {
		DeleteCart deleteCart = new DeleteCart();
		// basket sits between the cart id and the order source. updateCart uses the same position,
		// so the two methods line up argument for argument up to from_url.
		deleteCart.setParamater(cart_id, basket, ordersource, from_url);

		return deleteCart;
	}

	//提交书评
	public BaseRequest addBookComment(String authorId, String title, String comment, int grade) {
		AddBookCommentRequest addBookCommentRequest = new AddBookCommentRequest();
		// grade is the only int. title and comment are forwarded without any length or emptiness
		// check.
		addBookCommentRequest.setParamater(authorId, title, comment, grade);

		return addBookCommentRequest;
	}


	//查看图书详情
	public BaseRequest getBookInfo(String prodId, String saleChannel, String channelId) {
		GetBookInfo getBookInfo = new GetBookInfo();
		// The product id comes first, then saleChannel and channelId. This is the same channel
		// pair that appears in the download methods further down.
		getBookInfo.setParamater(prodId, saleChannel, channelId);

		return getBookInfo;
	}

	//更新购物车中图书数量
	public BaseRequest updateCart(String cartId, String basket, String ordersource, String from_url, String relAmt) {
		UpdateCart updateCart = new UpdateCart();
		// relAmt is the last argument and is a String, so a quantity such as 3 has to be passed as
		// "3". No conversion happens here.
		updateCart.setParamater(cartId, basket, ordersource, from_url, relAmt);

		return updateCart;
	}

	//保存电子书支付方式
	public BaseRequest saveEbookPayment(String cartId, String ordersource, String fromUrl) {
		SaveEbookPayment saveEbookPayment = new SaveEbookPayment();
		// This uses the same three-string cart, source and URL pattern as getCart, with no payment
		// id or type, unlike savePayment.
		saveEbookPayment.setParamater(cartId, ordersource, fromUrl);

		return saveEbookPayment;
	}

	//图书提交发票
	public BaseRequest submitInvoice(String cartId, String ordersource, String fromUrl, String invoiceTitle, String invoiceContent) {
		SubmitInvoice submitInvoice = new SubmitInvoice();
		// The invoice title and content are appended after the cart, source and URL trio, in that
		// order.
		submitInvoice.setParamater(cartId, ordersource, fromUrl, invoiceTitle, invoiceContent);

		return submitInvoice;
	}


	//提交订单
	public BaseRequest submitOrder(String cart_id, String ordersource, String fromUrl, String unionid) {
		SubmitOrder submitOrder = new SubmitOrder();

		// unionid comes last, matching the position it takes in getEbookOrderFlow and
		// getOrderFlow.
		submitOrder.setParamater(cart_id, ordersource, fromUrl, unionid);

		return submitOrder;
	}

	//保存支付方式
	public BaseRequest savePayment(String cartId, String ordersource, String fromUrl, String payId, String payType) {
		SavePayment savePayment = new SavePayment();
		// payId and payType follow the trio. Both are strings that are forwarded without
		// interpretation.
		savePayment.setParamater(cartId, ordersource, fromUrl, payId, payType);

		return savePayment;
	}

	//保存配送方式
	public BaseRequest saveShipment(String cart_id, String shipType, String shipDateType) {
		SaveShipment saveShipment = new SaveShipment();
		// Unlike most checkout methods, this one takes no order source or source URL. Only the
		// cart id and the two shipping choices are set.
		saveShipment.setParamater(cart_id, shipType, shipDateType);

		return saveShipment;
	}

	//购买电子书初始流程
	public BaseRequest getEbookOrderFlow(String cartId, String ordersource, String fromUrl, String unionid) {
		GetEbookOrderFlow getEbookOrderFlow = new GetEbookOrderFlow();
		// This has the same four parameters, in the same order, as getOrderFlow. Only the request
		// class differs, so calling the wrong one of the two still compiles.
		getEbookOrderFlow.setParamater(cartId, ordersource, fromUrl, unionid);

		return getEbookOrderFlow;
	}

	//获取订单流程
	public BaseRequest getOrderFlow(String cartId, String ordersource, String fromUrl, String unionid) {
		GetOrderFlow getOrderFlow = new GetOrderFlow();
		// These are the same four strings as getEbookOrderFlow, stored on a GetOrderFlow object
		// instead.
		getOrderFlow.setParamater(cartId, ordersource, fromUrl, unionid);
		return getOrderFlow;
	}

	//获取发票信息
	public BaseRequest getInvoice(String shopId) {
		GetInvoice getInvoice = new GetInvoice();
		// A single shopId string is the only value on the invoice request.
		getInvoice.setParamater(shopId);
		return getInvoice;

	}

	//提交电子书订单
	public BaseRequest submitEbookOrder(String cart_id, String ordersource, String fromUrl) {
		SubmitEbookOrder submitEbookOrder = new SubmitEbookOrder();
		// This takes the three-string trio without the unionid that submitOrder adds.
		submitEbookOrder.setParamater(cart_id, ordersource, fromUrl);

		return submitEbookOrder;
	}

	//修改保存地址接口
	public BaseRequest modifyCustAddress(String postaddress, int capitalId, int countryId, String mobile, String postcode, int provincId, String realname, int regionId, String tel, int isdefaultaddress, String unionid, int addressRecordId, String saleChannel, String ordersource, String fromUrl) {
		ModifyCustAddressRequest modifyCustAddressRequest = new ModifyCustAddressRequest();
		// There are fifteen positional arguments. The first eleven match addCustAddress exactly.
		// addressRecordId (int) and saleChannel (String) are then inserted before ordersource and
		// fromUrl, so code reused from the add call must insert those two in that spot.
		modifyCustAddressRequest.setParamater(postaddress, capitalId, countryId, mobile, postcode, provincId, realname, regionId, tel, isdefaultaddress, unionid, addressRecordId, saleChannel, ordersource, fromUrl);
		return modifyCustAddressRequest;

	}

	//删除选中地址接口
	public BaseRequest deleteCustAddress(String unionid, int addressRecordId) {
		DeleteCustAddressRequest deleteCustAddressRequest = new DeleteCustAddressRequest();
		// This uses the same int addressRecordId that modifyCustAddress and getCustAddressInfo
		// take, paired with the unionid string.
		deleteCustAddressRequest.setParamater(unionid, addressRecordId);
		return deleteCustAddressRequest;

	}

	//删除收藏
	public BaseRequest deleteFavorite(String auctionId) {
		DeleteFavoriteRequest deleteFavoriteRequest = new DeleteFavoriteRequest();
		// The single string, named auctionId, is the only value set on the delete-favourite
		// request.
		deleteFavoriteRequest.setParamater(auctionId);
		return deleteFavoriteRequest;

	}

	//获取地址详细信息
	public BaseRequest getCustAddressInfo(int addressRecordId) {
		GetCustAddressInfoRequest getCustAddressInfoRequest = new GetCustAddressInfoRequest();
		// Only the int record id is set. The same id type is used by the modify and delete address
		// calls.
		getCustAddressInfoRequest.setParamater(addressRecordId);
		return getCustAddressInfoRequest;
	}


	/**
	 * Two setter calls configure one object. The six identifying strings are set first, then the
	 * byte range and target file. Both activityIdString and activityId are passed through as
	 * separate strings.
	 */
	public BaseRequest getBookFile(String activityIdString, String code, String saleChannel, String channelId, String activityId, String category, long startIndex, long totalSize, File downloadFile) {
		DownloadAsGetBookFileRequest bookFileRequest = new DownloadAsGetBookFileRequest();
		bookFileRequest.setParamater(activityIdString, code, saleChannel, channelId, activityId, category);
		// startIndex and totalSize are longs, so offsets past the int limit still fit. For
		// example, 3,000,000,000 bytes is above 2,147,483,647, the largest int.
		bookFileRequest.setDownloadParamater(startIndex, totalSize, downloadFile);

		return bookFileRequest;
	}

	/**
	 * This differs from getBookFile by taking an explicit download URL, a user name and an author
	 * id: eight strings in all. The same three download values follow.
	 */
	public BaseRequest getReadBookFile(String activity, String downloadURL, String userName, String authorId, String saleChannel, String channelId, String activityId, String category, long startIndex, long totalSize, File downloadFile) {
		DownloadAsGetReadBookFileRequest readBookFileRequest = new DownloadAsGetReadBookFileRequest();
		readBookFileRequest.setParamater(activity, downloadURL, userName, authorId, saleChannel, channelId, activityId, category);
		// As in getBookFile, the identifying parameters are set before the download parameters, on
		// the same object.
		readBookFileRequest.setDownloadParamater(startIndex, totalSize, downloadFile);

		return readBookFileRequest;
	}

	//解除绑定
	public BaseRequest unbind() {
		// No parameters are set. The request is returned as constructed.
		UnbindRequest unbindRequest = new UnbindRequest();

		return unbindRequest;
	}

	//注销接口
	public BaseRequest logout() {
		LogoutRequest logoutRequest = new LogoutRequest();
		// Built with no setter call, like unbind.
		return logoutRequest;
	}

	//注册接口
	public BaseRequest register(String userName, String passwd, String cpCode, String channelId, String terminalId) {
		RegisterRequest registerRequest = new RegisterRequest();
		// The three trailing strings (cpCode, channelId, terminalId) come in the same order that
		// login uses after its own first two values.
		registerRequest.setParamater(userName, passwd, cpCode, channelId, terminalId);
		return registerRequest;

	}

	//绑定登陆接口
	public BaseRequest bind(String usernameString, String passwordString, String channelId, String activityId, String terminalId, String grantKey) {
		BindRequest bindRequest = new BindRequest();
		// Six strings are set. The user name and password come first and grantKey comes last,
		// whereas login takes grantKey second and has no password.
		bindRequest.setParamater(usernameString, passwordString, channelId, activityId, terminalId, grantKey);
		return bindRequest;
	}

	//登陆接口
	public BaseRequest login(String username, String grantKey, String cpCode, String channelId, String terminalId) {
		LoginRequest registerRequest = new LoginRequest();
		// The local variable named registerRequest actually holds a LoginRequest. The five strings
		// go in the order given.
		registerRequest.setParamater(username, grantKey, cpCode, channelId, terminalId);
		return registerRequest;

	}

	//获取阅读授权证书
	public BaseRequest getReadBookCertificate(String productId, String key, String deviceType, String deviceSerialNo, String channelId, String clientVersionNo, String serverVersionNo, String activityId) {
		GetReadBookCertificateRequest getReadBookCertificateRequest = new GetReadBookCertificateRequest();
		// Eight strings are set in order. The device type and serial number are followed by the
		// channel id, then the client and server version strings, then the activity id.
		getReadBookCertificateRequest.setParamater(productId, key, deviceType, deviceSerialNo, channelId, clientVersionNo, serverVersionNo, activityId);
		return  getReadBookCertificateRequest;
	}

	//获取整本书授权证书
	public BaseRequest getFullBookCertificate(String contentId, String clientCode, String deviceType, String deviceId, String eBookCode) {
		GetFullBookCertificateRequest getFullBookCertificateRequest = new GetFullBookCertificateRequest();
		// Five strings, using different names from the read certificate call (contentId,
		// clientCode, deviceId, eBookCode), go to a separate request class.
		getFullBookCertificateRequest.setParamater(contentId, clientCode, deviceType, deviceId, eBookCode);
		return  getFullBookCertificateRequest;
	}

	//测试下载
	public BaseRequest testDownload(int flagId, int startPosition, int totalSize, File tempFile) {
		TestDownloadRequest testDownloadRequest = new TestDownloadRequest();
		// Here the download parameters are set before setParamater, which is the reverse of
		// getBookFile and download. startPosition and totalSize are ints in this method, while the
		// other download methods take longs.
		testDownloadRequest.setDownloadParamater(startPosition, totalSize, tempFile);
		testDownloadRequest.setParamater(flagId);

		return testDownloadRequest;
	}

	//获取网络下购买的书籍列表
	public BaseRequest getBuyBookList(int pageNum, int pageCount) {
		GetBuyBookListRequest buyBookListRequest = new GetBuyBookListRequest();
		// The page number and page size are forwarded as given, with no range check.
		buyBookListRequest.setParamater(pageNum, pageCount);
		return buyBookListRequest;
	}

	//获取书籍列表
	public BaseRequest bookList(String s, int pageNum, int pageCount, String spuId, String code) {
		GetBookListRequest bookListRequest = new GetBookListRequest();
		// The first parameter, named s, goes first, ahead of the paging ints and the spuId and
		// code strings.
		bookListRequest.setParamater(s, pageNum, pageCount, spuId, code);
		return bookListRequest;

	}

	/**
	 * Ten values cover two paged lists in one request: a page number and size for the book list,
	 * then deviceType and token, then a second pair for the user font list. Mixing up the two int
	 * pairs still compiles.
	 */
	public BaseRequest multiActionOfGetFonts(String returnType, String code, String customSort, String colunmId, int pageNumOfBookList, int pageSizeOfBookList, String deviceType, String token, int pageNumOfUserFontList, int pageSizeOfUserFontList) {
		MultiActionOfGetFontsRequest multiActionOfGetFontsRequest = new MultiActionOfGetFontsRequest();
		multiActionOfGetFontsRequest.setParamater(returnType, code, customSort, colunmId, pageNumOfBookList, pageSizeOfBookList, deviceType, token, pageNumOfUserFontList, pageSizeOfUserFontList);
		return multiActionOfGetFontsRequest;
	}

	/**
	 * This takes the same last eight parameters as multiActionOfGetFonts, in the same order, but
	 * without returnType and code at the front.
	 */
	public BaseRequest multiActionOfGetCBFonts(String customSort, String colunmId, int pageNumOfBookList, int pageSizeOfBookList, String deviceType, String token, int pageNumOfUserFontList, int pageSizeOfUserFontList) {
		MultiActionOfGetCBFontsRequest multiActionOfGetCBFontsRequest = new MultiActionOfGetCBFontsRequest();
		multiActionOfGetCBFontsRequest.setParamater(customSort, colunmId, pageNumOfBookList, pageSizeOfBookList, deviceType, token, pageNumOfUserFontList, pageSizeOfUserFontList);
		return multiActionOfGetCBFontsRequest;
	}

	/**
	 * This builds the multi-action request from a command string. blockofPublic at the end of the
	 * class does the same for the block-action request class.
	 */
	public BaseRequest multiActionOfPublic(String command, Object obj) {
		MultiActionOfPublicRequest multiActionOfPublicRequest = new MultiActionOfPublicRequest();
		multiActionOfPublicRequest.setParamater(command);
		return multiActionOfPublicRequest;

	}

	public BaseRequest blockOfGetFreeFont(String saleChannel, String code) {
		BlockOfGetFreeFontRequest blockOfGetFreeFontRequest = new BlockOfGetFreeFontRequest();
		// Two strings are set: the sale channel, then the code.
		blockOfGetFreeFontRequest.setParamater(saleChannel, code);
		return blockOfGetFreeFontRequest;
	}

	public BaseRequest userFontList(int pageIndex, int pageCount) {
		// A page index and page count are set on the user font list request. They are the same
		// kind of pair as the user font paging in multiActionOfGetFonts.
		GetUserFontListRequest userFontListRequest = new GetUserFontListRequest();
		userFontListRequest.setParamater(pageIndex, pageCount);
		return userFontListRequest;

	}

	/**
	 * One string identifies the item, and the download setter gets a long start byte, a long range
	 * and the temporary file. All three download values are stored on the same object.
	 */
	public BaseRequest download(String auctionId, long currentStartBytes, long range, File tempFile) {
		DownloadRequest downloadRequest = new DownloadRequest();
		downloadRequest.setParamater(auctionId);
		downloadRequest.setDownloadParamater(currentStartBytes, range, tempFile);

		return  downloadRequest;
	}

	//按URL下载
	public BaseRequest downloadAsUrl(String auctionId, String command, long currentStartBytes, long range, File tempFile) {
		DownloadAsUrlRequest downloadAsUrlRequest = new DownloadAsUrlRequest();
		// Only the command string is set as a parameter. The byte range and file are set
		// afterwards, as in download.
		downloadAsUrlRequest.setParamater(command);
		downloadAsUrlRequest.setDownloadParamater(currentStartBytes, range, tempFile);

		return downloadAsUrlRequest;

	}

	public BaseRequest bindCoupon(String ordersource, String cartId, String couponCode, String couponPsw, String curHasCoupon, String curHasCouponMoney, String fromUrl, String unionid) {
		BindCouponRequest bindCouponRequest = new BindCouponRequest();
		// Eight strings go in one call. The coupon code and password come after the order source
		// and cart id, and unionid comes last.
		bindCouponRequest.setParamater(ordersource, cartId, couponCode, couponPsw, curHasCoupon, curHasCouponMoney, fromUrl, unionid);
		return bindCouponRequest;
	}

	//优惠券
	public BaseRequest payByCoupon(String ordersource, String cartId, String couponCode, String fromUrl, String truetotal) {
		PayByCouponRequest request = new PayByCouponRequest();
		// truetotal comes last here, after the coupon code and source URL. In payByDdMoney it
		// comes second.
		request.setParamater(ordersource, cartId, couponCode, fromUrl, truetotal);
		return request;

	}


	//获取可用优惠券
	public BaseRequest validCoupon() {
		GetValidCouponRequest couponRequest = new GetValidCouponRequest();
		// No parameters are set on the valid-coupon request.
		return couponRequest;

	}

	//获取推荐书籍列表
	public BaseRequest recommendBookList(
			final String saleChannel,
			final int pageStartIndex,
			final int pageCount
	) {
		RecommendBookListRequest result = new RecommendBookListRequest();
		// From here most request classes use setParameter rather than setParamater. searchBooks,
		// searchPaperBooks and blockofPublic still call setParamater.
		result.setParameter(saleChannel,
				pageStartIndex,
				pageCount);
		return result;
	}

	//获取书籍顶层分类
	public BaseRequest getBookCategories(
			final String saleChannel,
			final int pageStartIndex,
			final int pageCount,
			final String catPath) {
		GetBookCategoriesRequest result = new GetBookCategoriesRequest();
		// The sale channel and paging come first and catPath comes last. This is the same order
		// getPaperBookCategories uses.
		result.setParameter(saleChannel,
				pageStartIndex,
				pageCount,
				catPath);
		return result;
	}
	//获取纸质书分类
	public BaseRequest getPaperBookCategories(
			final String saleChannel,
			final int pageStartIndex,
			final int pageCount,
			final String catPath) {
		GetBookCategoriesAsPaperRequest result = new GetBookCategoriesAsPaperRequest();
		// This has an identical parameter list to getBookCategories, but the values go to
		// GetBookCategoriesAsPaperRequest instead.
		result.setParameter(saleChannel,
				pageStartIndex,
				pageCount,
				catPath);
		return result;
	}
	//编辑推荐
	public BaseRequest uniqueBookList(
			final int pageStartIndex,
			final int pageCount){
		UniqueBookListRequest result = new UniqueBookListRequest();
		// Only a start index and a page count are set.
		result.setParameter(pageStartIndex,
				pageCount);
		return result;

	}
	//获取特色专栏数据
	public BaseRequest rangeBookList(
			final int pageStartIndex,
			final int pageCount,
			final String id){
		RangeBookListRequest result = new RangeBookListRequest();
		// Here id comes last, after the paging values, whereas getBookColumnList puts its id
		// first.
		result.setParameter(pageStartIndex,
				pageCount,
				id);
		return result;

	}
	//获取纸质书畅销榜
	public BaseRequest bestSell(
			final String saleChannel,
			final String  catPath,
			final String isFlag,
			final String issue,
			final int period,
			final String type,
			final int start,
			final int end
	) {
		PaperBestSellRequest result = new PaperBestSellRequest();
		// Eight values are set: five strings and three ints. period is an int between the issue
		// and type strings, and start and end close the list as a pair of ints.
		result.setParameter(saleChannel,
				catPath,
				isFlag,
				issue,
				period,
				type,
				start,
				end);
		return result;
	}
	//纸质书排行榜
	public BaseRequest startRanking(
			final String channel,
			final String  sortType,
			final int start,
			final int end
	) {
		PaperStartRankingRequest result = new PaperStartRankingRequest();
		// The same trailing start and end int pair as bestSell is used, after the channel and
		// sortType strings.
		result.setParameter(channel,
				sortType,
				start,
				end);
		return result;
	}
	//纸质书新书热卖
	public BaseRequest newHotSell(
			final String typeId,
			final int pageNumber,
			final int pageSize
	) {
		PaperNewHotSellRequest result = new PaperNewHotSellRequest();
		// This takes a type id string followed by a page number and page size.
		result.setParameter(
				typeId,
				pageNumber,
				pageSize
		);
		return result;
	}
	//今日人气或推荐
	public BaseRequest blockOfRecommandCategorys(
			final String saleChannel
	) {
		BlockOfGetRecommandBooksRequest result = new BlockOfGetRecommandBooksRequest();
		// The sale channel string is the only value set.
		result.setParameter(
				saleChannel
		);
		return result;
	}
	//电子书子分类列表数据
	public BaseRequest getBookListOfCategory(
			final String catPath,
			final int pageStartIndex,
			final int pageCount,
			final String order ,
			final String type) {

		GetBookListOfCategoryRequest result = new GetBookListOfCategoryRequest();
		// Five values are set: catPath and paging first, then order and type as strings.
		result.setParameter(
				catPath,
				pageStartIndex,
				pageCount,
				order,
				type
		);
		return result;
	}
	//纸质书子分类列表数据
	public BaseRequest getPaperBookListOfCategory(
			final String catPath,
			final int pageStartIndex,
			final int pageCount,
			final String order ,
			final String type) {
		GetBookListOfPaperCategoryRequest result = new GetBookListOfPaperCategoryRequest();
		// This has the same five parameters as getBookListOfCategory, in the same order, stored on
		// the paper-book list request instead.
		result.setParameter(
				catPath,
				pageStartIndex,
				pageCount,
				order,
				type
		);
		return result;
	}
	//获取专栏书籍列表
	public BaseRequest getBookColumnList(
			final String id,
			final int pageStartIndex,
			final int pageCount
	) {
		GetBookColumnListRequest result = new GetBookColumnListRequest();
		// The id comes first, followed by the start index and page count.
		result.setParameter(
				id,
				pageStartIndex,
				pageCount
		);
		return result;
	}
	//获取书评
	public BaseRequest getBookComments(
			final String productId,
			final int pageStartIndex,
			final int pageCount
	) {
		GetBookCommentsRequest result = new GetBookCommentsRequest();
		// The product id is followed by paging. getPaperBookComments takes the identical list for
		// its own request class.
		result.setParameter(
				productId,
				pageStartIndex,
				pageCount
		);
		return result;
	}
	//获取纸质书评
	public BaseRequest getPaperBookComments(
			final String productId,
			final int pageStartIndex,
			final int pageCount
	) {
		GetPaperBookCommentsRequest result = new GetPaperBookCommentsRequest();
		// This is the same three values as getBookComments, set on GetPaperBookCommentsRequest.
		result.setParameter(
				productId,
				pageStartIndex,
				pageCount
		);
		return result;
	}
	//搜索图书
	public BaseRequest searchBooks(
			final int channel,
			final int stype,
			final String  sort,
			final String orderby,
			final String key,
			final int page,
			final int pageSize
	) {
		GetSearchListRequest result = new GetSearchListRequest();
		// Seven values are set. channel and stype are ints, sort, orderby and the search key are
		// strings, and page and pageSize close the list.
		result.setParamater(channel,
				stype,
				sort,
				orderby,
				key,
				page,
				pageSize);
		return result;
	}

	public BaseRequest searchPaperBooks(
			final int channel,
			final int stype,
			final String  sort,
			final String orderby,
			final String key,
			final int page,
			final int pageSize
	) {
		// The body is identical to searchBooks: same request class and the same seven values in
		// the same order. Anything that tells the two searches apart must come from the arguments
		// the caller passes.
		GetSearchListRequest result = new GetSearchListRequest();
		result.setParamater(channel,
				stype,
				sort,
				orderby,
				key,
				page,
				pageSize);
		return result;
	}


	/*
*	猜你喜欢（私人定制）
*/
	public BaseRequest guessulike(

			final int pageIndex,
			final int pageCount
	){
		GuessulikeRequest result = new GuessulikeRequest();
		// Only the page index and page count are set.
		result.setParameter(
				pageIndex,
				pageCount
		);
		return result;
	}
	/*
*	首页编辑推荐
*/
	public BaseRequest HomeUniqueBookList(

			final int pageIndex,
			final int pageCount
	){
		// The method name starts with a capital letter, and the request class it builds is spelled
		// HomeuniqueBookListRequest.
		HomeuniqueBookListRequest result = new HomeuniqueBookListRequest();
		result.setParameter(
				pageIndex,
				pageCount
		);
		return result;
	}
	/*
      *	轮播图
      */
	public BaseRequest getMainBanner(
			final int ptypeId,
			final int sectionid,
			final String itemStyles
	){
		GetMainBannerRequest result = new GetMainBannerRequest();
		// Two ints (ptypeId, sectionid) are followed by the itemStyles string, in that order.
		result.setParameter(
				ptypeId,
				sectionid,
				itemStyles
		);
		return result;
	}
	//公共块请求接口
	public BaseRequest blockofPublic(final String command, final Object obj) {
		// The local variable named multiActionOfPublicRequest holds a BlockActionOfPublicRequest.
		// The command string is set on it through setParamater.
		BlockActionOfPublicRequest multiActionOfPublicRequest = new BlockActionOfPublicRequest();
		multiActionOfPublicRequest.setParamater(command);
		return multiActionOfPublicRequest;

	}
}
