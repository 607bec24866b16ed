/*
 * Supplies a fresh response object for each named server operation. Every method takes no
 * arguments, builds a new instance of the response type nested in one request class, and returns
 * it widened to BaseRequest.BaseResponse. The class has no fields, so nothing passes between calls
 * and the order of calls does not matter. Two calls to the same method give two distinct objects.
 * A caller that needs fields of a specific response must downcast to the exact nested type named
 * in that method's body, which does not always match the method name.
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
import com.dangdang.ReaderHD.network.request.TotalNumOfBuyBook;
import com.dangdang.ReaderHD.network.request.UnbindRequest;
import com.dangdang.ReaderHD.network.request.UniqueBookListRequest;
import com.dangdang.ReaderHD.network.request.UpdateCart;
import com.dangdang.ReaderHD.network.request.UpgradeRequest;
import com.dangdang.ReaderHD.network.request.UserFeedbackRequest;

/**
 * Declares no fields and no constructor, so the implicit public no-argument constructor applies
 * and every instance behaves alike; one shared instance can serve all calls without any result
 * depending on an earlier one.
 */
public class ResponseFactory {

    /**
     * Builds a BlockActionOfPublicResponse; the method name uses a lower-case "of" unlike the
     * type, so any reference by exact name must spell it blockofPublic.
     */
    public BaseRequest.BaseResponse blockofPublic() {
        BlockActionOfPublicRequest.BlockActionOfPublicResponse response = new BlockActionOfPublicRequest.BlockActionOfPublicResponse();
        return response;
    }

    /**
     * Because a new object is built per call, a caller can fill this banner response from one
     * server reply without touching any response it obtained earlier.
     */
    public BaseRequest.BaseResponse getMainBanner() {
        GetMainBannerRequest.GetMainBannerResponse response = new GetMainBannerRequest.GetMainBannerResponse();
        return response;
    }

    /**
     * Returns GuessulikeRequest.GuessulikeResponse, the same concrete type guessulike below
     * builds, not the UniqueBookListResponse that uniqueBookList builds; a downcast of this result
     * must target GuessulikeResponse. The name also starts with a capital letter, unlike most
     * methods here.
     */
    public BaseRequest.BaseResponse HomeUniqueBookList() {
        GuessulikeRequest.GuessulikeResponse response = new GuessulikeRequest.GuessulikeResponse();
        return response;
    }

    /**
     * Shares its result type with HomeUniqueBookList, so the two give separate objects of one
     * class and nothing in the object records which method made it.
     */
    public BaseRequest.BaseResponse guessulike() {
        GuessulikeRequest.GuessulikeResponse response = new GuessulikeRequest.GuessulikeResponse();
        return response;
    }

    /**
     * Named update but yields UpgradeRequest.UpgradeResponse; the type in the body, not the method
     * name, decides what a cast must target.
     */
    public BaseRequest.BaseResponse update() {
        UpgradeRequest.UpgradeResponse response = new UpgradeRequest.UpgradeResponse();
        return response;
    }

    /**
     * searchPaperBooks and searchBooks both build GetSearchListResponse, so the returned object
     * alone does not tell a paper search from the other search.
     */
    public BaseRequest.BaseResponse searchPaperBooks() {
        GetSearchListRequest.GetSearchListResponse response = new GetSearchListRequest.GetSearchListResponse();
        return response;
    }

    public BaseRequest.BaseResponse searchBooks() {
        GetSearchListRequest.GetSearchListResponse response = new GetSearchListRequest.GetSearchListResponse();
        return response;
    }

    /**
     * The nested type is GetBookPaperCommentsResponse, with Book and Paper in the reverse order of
     * the enclosing GetPaperBookCommentsRequest, so a cast must use that exact spelling.
     */
    public BaseRequest.BaseResponse getPaperBookComments() {
        GetPaperBookCommentsRequest.GetBookPaperCommentsResponse response = new GetPaperBookCommentsRequest.GetBookPaperCommentsResponse();
        return response;
    }

    /**
     * Counterpart of getPaperBookComments with its own response class, so a result of one cannot
     * be cast to the other's type.
     */
    public BaseRequest.BaseResponse getBookComments() {
        GetBookCommentsRequest.GetBookCommentsResponse response = new GetBookCommentsRequest.GetBookCommentsResponse();
        return response;
    }

    public BaseRequest.BaseResponse getBookColumnList() {
        GetBookColumnListRequest.GetBookColumnListResponse response = new GetBookColumnListRequest.GetBookColumnListResponse();
        return response;
    }

    /**
     * Paper-category book lists use GetBookListOfPaperCategoryResponse, distinct from the
     * GetBookListOfCategoryResponse that the next method builds.
     */
    public BaseRequest.BaseResponse getPaperBookListOfCategory() {
        GetBookListOfPaperCategoryRequest.GetBookListOfPaperCategoryResponse response = new GetBookListOfPaperCategoryRequest.GetBookListOfPaperCategoryResponse();
        return response;
    }

    public BaseRequest.BaseResponse getBookListOfCategory() {
        GetBookListOfCategoryRequest.GetBookListOfCategoryResponse response = new GetBookListOfCategoryRequest.GetBookListOfCategoryResponse();
        return response;
    }

    /**
     * The spelling "Recommand" and "Categorys" stand as they are in the method and type names;
     * references must match them.
     */
    public BaseRequest.BaseResponse blockOfRecommandCategorys() {
        BlockOfGetRecommandBooksRequest.BlockOfGetRecommandBooksResponse response = new BlockOfGetRecommandBooksRequest.BlockOfGetRecommandBooksResponse();
        return response;
    }

    /**
     * newHotSell, startRanking and bestSell drop the Paper prefix that their request and response
     * types carry, and each returns its own separate type.
     */
    public BaseRequest.BaseResponse newHotSell() {
        PaperNewHotSellRequest.PaperNewHotSellResponse response = new PaperNewHotSellRequest.PaperNewHotSellResponse();
        return response;
    }

    public BaseRequest.BaseResponse startRanking() {
        PaperStartRankingRequest.PaperStartRankingResponse response = new PaperStartRankingRequest.PaperStartRankingResponse();
        return response;
    }

    public BaseRequest.BaseResponse bestSell() {
        PaperBestSellRequest.PaperBestSellResponse response = new PaperBestSellRequest.PaperBestSellResponse();
        return response;
    }

    /**
     * rangeBookList and uniqueBookList each build the response nested in the request class of the
     * same stem, with no shared type between them.
     */
    public BaseRequest.BaseResponse rangeBookList() {
        RangeBookListRequest.RangeBookListResponse response = new RangeBookListRequest.RangeBookListResponse();
        return response;
    }

    public BaseRequest.BaseResponse uniqueBookList() {
        UniqueBookListRequest.UniqueBookListResponse response = new UniqueBookListRequest.UniqueBookListResponse();
        return response;
    }

    /**
     * The paper category listing builds GetBookCategoriesAsPaperResponse, a type separate from the
     * GetBookCategoriesResponse built by getBookCategories.
     */
    public BaseRequest.BaseResponse getPaperBookCategories() {
        GetBookCategoriesAsPaperRequest.GetBookCategoriesAsPaperResponse response = new GetBookCategoriesAsPaperRequest.GetBookCategoriesAsPaperResponse();
        return response;
    }

    public BaseRequest.BaseResponse getBookCategories() {
        GetBookCategoriesRequest.GetBookCategoriesResponse response = new GetBookCategoriesRequest.GetBookCategoriesResponse();
        return response;
    }

    public BaseRequest.BaseResponse recommendBookList() {
        RecommendBookListRequest.RecommendBookListResponse response = new RecommendBookListRequest.RecommendBookListResponse();
        return response;
    }

    /**
     * Named validCoupon while the type carries a Get prefix, GetValidCouponResponse; payByCoupon
     * and bindCoupon that follow keep their names aligned with their types.
     */
    public BaseRequest.BaseResponse validCoupon() {
        GetValidCouponRequest.GetValidCouponResponse response = new GetValidCouponRequest.GetValidCouponResponse();
        return response;
    }

    public BaseRequest.BaseResponse payByCoupon() {
        PayByCouponRequest.PayByCouponResponse response = new PayByCouponRequest.PayByCouponResponse();
        return response;
    }

    public BaseRequest.BaseResponse bindCoupon() {
        BindCouponRequest.BindCouponResponse response = new BindCouponRequest.BindCouponResponse();
        return response;
    }

    /**
     * The font methods userFontList, blockOfGetFreeFont, multiActionOfGetCBFonts and
     * multiActionOfGetFonts each return a type of their own, so a font response from one cannot be
     * read through another's type.
     */
    public BaseRequest.BaseResponse userFontList() {
        GetUserFontListRequest.GetUserFontListResponse response = new GetUserFontListRequest.GetUserFontListResponse();
        return response;
    }

    public BaseRequest.BaseResponse blockOfGetFreeFont() {
        BlockOfGetFreeFontRequest.BlockOfGetFreeFontResponse response = new BlockOfGetFreeFontRequest.BlockOfGetFreeFontResponse();
        return response;
    }

    /**
     * Builds MultiActionOfPublicResponse, a different type from the BlockActionOfPublicResponse
     * returned by blockofPublic.
     */
    public BaseRequest.BaseResponse multiActionOfPublic() {
        MultiActionOfPublicRequest.MultiActionOfPublicResponse response = new MultiActionOfPublicRequest.MultiActionOfPublicResponse();
        return response;

    }

    /**
     * The letters CB stand as they are in both the method and the nested type name.
     */
    public BaseRequest.BaseResponse multiActionOfGetCBFonts() {
        MultiActionOfGetCBFontsRequest.MultiActionOfGetCBFontsResponse response = new MultiActionOfGetCBFontsRequest.MultiActionOfGetCBFontsResponse();
        return response;

    }

    public BaseRequest.BaseResponse multiActionOfGetFonts() {
        MultiActionOfGetFontsRequest.MultiActionOfGetFontsResponse response = new MultiActionOfGetFontsRequest.MultiActionOfGetFontsResponse();
        return response;
    }

    /**
     * Named bookList while the built type is GetBookListRequest.GetBookListResponse.
     */
    public BaseRequest.BaseResponse bookList() {
        GetBookListRequest.GetBookListResponse response = new GetBookListRequest.GetBookListResponse();
        return response;
    }

    public BaseRequest.BaseResponse getBuyBookList() {
        GetBuyBookListRequest.GetBuyBookListResponse response = new GetBuyBookListRequest.GetBuyBookListResponse();
        return response;
    }

    public BaseRequest.BaseResponse getOrderDetail() {
        GetOrderDetailRequest.GetOrderDetailResponse response = new GetOrderDetailRequest.GetOrderDetailResponse();
        return response;
    }

    public BaseRequest.BaseResponse getOrderList() {
        GetOrderListRequest.GetOrderListResponse response = new GetOrderListRequest.GetOrderListResponse();
        return response;
    }

    /**
     * getFullBookCertificate and getReadBookCertificate build two separate certificate response
     * types, so code handling one must not cast the other's result to it.
     */
    public BaseRequest.BaseResponse getFullBookCertificate() {
        GetFullBookCertificateRequest.GetFullBookCertificateResponse response = new GetFullBookCertificateRequest.GetFullBookCertificateResponse();
        return response;
    }

    public BaseRequest.BaseResponse getReadBookCertificate() {
        GetReadBookCertificateRequest.GetReadBookCertificateResponse response = new GetReadBookCertificateRequest.GetReadBookCertificateResponse();
        return response;
    }

    /**
     * login, bind, register, logout and unbind each build the response nested in their own request
     * class; none of them shares a type.
     */
    public BaseRequest.BaseResponse login() {
        LoginRequest.LoginResponse response = new LoginRequest.LoginResponse();
        return response;
    }

    public BaseRequest.BaseResponse bind() {
        BindRequest.BindResponse response = new BindRequest.BindResponse();
        return response;
    }

    public BaseRequest.BaseResponse register() {
        RegisterRequest.RegisterResponse response = new RegisterRequest.RegisterResponse();
        return response;
    }

    public BaseRequest.BaseResponse logout() {
        LogoutRequest.LogoutResponse response = new LogoutRequest.LogoutResponse();
        return response;
    }

    public BaseRequest.BaseResponse unbind() {
        UnbindRequest.UnbindResponse response = new UnbindRequest.UnbindResponse();
        return response;
    }

    /**
     * getCustAddressInfo, getCustAddress and getAddressList build three separate address response
     * types, even though their names overlap.
     */
    public BaseRequest.BaseResponse getCustAddressInfo() {
        GetCustAddressInfoRequest.GetCustAddressInfoResponse response = new GetCustAddressInfoRequest.GetCustAddressInfoResponse();
        return response;
    }

    /**
     * Returns DeleteFavoriteResponse, while adding uses AddFavoriteNew.AddFavoriteNewResponse and
     * listing uses GetFavListResponse, three separate types for favourites.
     */
    public BaseRequest.BaseResponse deleteFavorite() {
        DeleteFavoriteRequest.DeleteFavoriteResponse response = new DeleteFavoriteRequest.DeleteFavoriteResponse();
        return response;
    }

    public BaseRequest.BaseResponse deleteCustAddress() {
        DeleteCustAddressRequest.DeleteCustAddressResponse response = new DeleteCustAddressRequest.DeleteCustAddressResponse();
        return response;
    }

    public BaseRequest.BaseResponse modifyCustAddress() {
        ModifyCustAddressRequest.ModifyCustAddressResponse response = new ModifyCustAddressRequest.ModifyCustAddressResponse();
        return response;
    }

    /**
     * From here the order methods use enclosing classes without the Request suffix, so the
     * response is nested in a class named after the operation itself, for example
     * SubmitEbookOrder.SubmitEbookOrderResponse.
     */
    public BaseRequest.BaseResponse submitEbookOrder() {
        SubmitEbookOrder.SubmitEbookOrderResponse response = new SubmitEbookOrder.SubmitEbookOrderResponse();
        return response;
    }

    public BaseRequest.BaseResponse getInvoice() {
        GetInvoice.GetInvoiceResponse response = new GetInvoice.GetInvoiceResponse();
        return response;
    }

    /**
     * getOrderFlow and getEbookOrderFlow build separate types, GetOrderFlowResponse and
     * GetEbookOrderFlowResponse.
     */
    public BaseRequest.BaseResponse getOrderFlow() {
        GetOrderFlow.GetOrderFlowResponse response = new GetOrderFlow.GetOrderFlowResponse();
        return response;
    }

    public BaseRequest.BaseResponse getEbookOrderFlow() {
        GetEbookOrderFlow.GetEbookOrderFlowResponse response = new GetEbookOrderFlow.GetEbookOrderFlowResponse();
        return response;
    }

    public BaseRequest.BaseResponse saveShipment() {
        SaveShipment.SaveShipmentResponse response = new SaveShipment.SaveShipmentResponse();
        return response;
    }

    /**
     * savePayment and saveEbookPayment each return their own type, so an e-book payment result
     * cannot be cast to SavePaymentResponse.
     */
    public BaseRequest.BaseResponse savePayment() {
        SavePayment.SavePaymentResponse response = new SavePayment.SavePaymentResponse();
        return response;
    }

    public BaseRequest.BaseResponse submitOrder() {
        SubmitOrder.SubmitOrderResponse response = new SubmitOrder.SubmitOrderResponse();
        return response;
    }

    public BaseRequest.BaseResponse submitInvoice() {
        SubmitInvoice.SubmitInvoiceResponse response = new SubmitInvoice.SubmitInvoiceResponse();
        return response;
    }

    public BaseRequest.BaseResponse saveEbookPayment() {
        SaveEbookPayment.SaveEbookPaymentResponse response = new SaveEbookPayment.SaveEbookPaymentResponse();
        return response;
    }

    public BaseRequest.BaseResponse getBookInfo() {
        GetBookInfo.GetBookInfoResponse response = new GetBookInfo.GetBookInfoResponse();
        return response;
    }

    /**
     * The cart methods updateCart, deleteCart, getCart and appendCart each build the response
     * nested in a class of the matching name.
     */
    public BaseRequest.BaseResponse updateCart() {
        UpdateCart.UpdateCartResponse response = new UpdateCart.UpdateCartResponse();
        return response;
    }

    public BaseRequest.BaseResponse addBookComment() {
        AddBookCommentRequest.AddBookCommentResponse response = new AddBookCommentRequest.AddBookCommentResponse();
        return response;
    }

    public BaseRequest.BaseResponse deleteCart() {
        DeleteCart.DeleteCartResponse response = new DeleteCart.DeleteCartResponse();
        return response;
    }

    /**
     * The method name is identical to the imported class GetComment; Java keeps method and type
     * names in separate namespaces, so GetComment.GetCommentResponse in the body resolves to the
     * nested type, not to this method.
     */
    public BaseRequest.BaseResponse GetComment() {
        GetComment.GetCommentResponse response = new GetComment.GetCommentResponse();
        return response;
    }

    public BaseRequest.BaseResponse getProductRecommendList() {
        GetProductRecommendList.GetProductRecommendListResponse response = new GetProductRecommendList.GetProductRecommendListResponse();
        return response;
    }

    public BaseRequest.BaseResponse getCart() {
        GetCart.GetCartResponse response = new GetCart.GetCartResponse();
        return response;
    }

    public BaseRequest.BaseResponse bindFreeBookAuthority() {
        BindFreeBookAuthority.BindFreeBookAuthorityResponse response = new BindFreeBookAuthority.BindFreeBookAuthorityResponse();
        return response;
    }

    /**
     * Builds the response nested in the Alipay class, which also has no Request suffix.
     */
    public BaseRequest.BaseResponse alipay() {
        Alipay.AlipayResponse response = new Alipay.AlipayResponse();
        return response;
    }

    public BaseRequest.BaseResponse paymentInfo() {
        PaymentInfo.PaymentInfoResponse response = new PaymentInfo.PaymentInfoResponse();
        return response;
    }

    public BaseRequest.BaseResponse appendCart() {
        AppendCart.AppendCartResponse response = new AppendCart.AppendCartResponse();
        return response;
    }

    public BaseRequest.BaseResponse addFavoriteNew() {
        AddFavoriteNew.AddFavoriteNewResponse response = new AddFavoriteNew.AddFavoriteNewResponse();
        return response;
    }

    /**
     * Returns TotalNumOfBuyBookResponse, a type apart from the GetBuyBookListResponse built by
     * getBuyBookList.
     */
    public BaseRequest.BaseResponse totalNumOfBuyBook() {
        TotalNumOfBuyBook.TotalNumOfBuyBookResponse response = new TotalNumOfBuyBook.TotalNumOfBuyBookResponse();
        return response;
    }

    /**
     * Adding an address builds AddCustAddressResponse, while modifyCustAddress and
     * deleteCustAddress above use their own types.
     */
    public BaseRequest.BaseResponse addCustAddress() {
        AddCustAddressRequest.AddCustAddressResponse response = new AddCustAddressRequest.AddCustAddressResponse();
        return response;
    }

    public BaseRequest.BaseResponse getAddressList() {
        GetAddressListRequest.GetAddressListResponse response = new GetAddressListRequest.GetAddressListResponse();
        return response;
    }

    public BaseRequest.BaseResponse getCustAddress() {
        GetCustAddressRequest.GetCustAddressResponse response = new GetCustAddressRequest.GetCustAddressResponse();
        return response;
    }

    public BaseRequest.BaseResponse getFavList() {
        GetFavListRequest.GetFavListResponse response = new GetFavListRequest.GetFavListResponse();
        return response;
    }

    /**
     * Returns SaveShipAddressResponse, which is nested in SaveShipAddress and is separate from the
     * SaveShipmentResponse built by saveShipment.
     */
    public BaseRequest.BaseResponse saveShipAddress() {
        SaveShipAddress.SaveShipAddressResponse response = new SaveShipAddress.SaveShipAddressResponse();
        return response;
    }

    /**
     * payByDdMoney, getAccountOfDdMoney and activateDdMoney build three separate types, each
     * nested in its own request class with the DdMoney spelling kept.
     */
    public BaseRequest.BaseResponse payByDdMoney() {
        PayByDdMoneyRequest.PayByDdMoneyResponse response = new PayByDdMoneyRequest.PayByDdMoneyResponse();
        return response;
    }

    public BaseRequest.BaseResponse getAccountOfDdMoney() {
        GetAccountOfDdMoneyRequest.GetAccountOfDdMoneyResponse response = new GetAccountOfDdMoneyRequest.GetAccountOfDdMoneyResponse();
        return response;
    }

    public BaseRequest.BaseResponse activateDdMoney() {
        ActivateDdMoneyRequest.ActivateDdMoneyResponse response = new ActivateDdMoneyRequest.ActivateDdMoneyResponse();
        return response;
    }

    /**
     * Builds UserFeedbackResponse; like every method here, it takes no input and leaves filling
     * the object to the caller.
     */
    public BaseRequest.BaseResponse userFeedback() {
        UserFeedbackRequest.UserFeedbackResponse response = new UserFeedbackRequest.UserFeedbackResponse();
        return response;
    }

    /**
     * Returns GetPicResponse, typed as BaseRequest.BaseResponse like the rest, so a caller reading
     * its fields must cast to GetPicRequest.GetPicResponse.
     */
    public BaseRequest.BaseResponse getPic() {
        GetPicRequest.GetPicResponse response = new GetPicRequest.GetPicResponse();
        return response;
    }

}
