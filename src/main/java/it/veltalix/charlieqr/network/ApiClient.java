/*
 * Gives one shared object through which the app reaches the backend and the menu files. Each
 * method builds a relative path, usually by putting a place, product, category or variant id into
 * a fixed pattern. It then passes that path to the HttpClient for response text or an int code, or
 * to the AssetLoader for a stream. JSON request bodies are passed through unchanged, and both
 * helpers are created with the instance and nothing here replaces them.
 */
package it.veltalix.charlieqr.network;

import java.io.IOException;
import java.io.InputStream;

/**
 * Facciata singleton che espone i comandi verso il backend e verso i file dei menu.
 */
public class ApiClient {

    /**
     * HttpClient also extends AssetLoader, but menu files are opened through the separate
     * assetLoader below, which clearCache also uses.
     */
    private HttpClient api = new HttpClientImpl();
    private AssetLoader assetLoader = new AssetLoaderImpl();

    private static ApiClient instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor stops other classes from making another.
     */
    public static ApiClient getInstance(){
        if( instance == null ){
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient(){
    }

    public String fetchLocaleDistance( String jsonRequest ) throws IOException {
        // Like the other post calls, this returns the response body as text.
        return api.post( "locali/locale/dist", jsonRequest );
    }

    public String verifyCustomer( String jsonRequest ) throws IOException {
        return api.post( "account/customer/verify", jsonRequest );
    }

    public String addCustomer( String jsonRequest ) throws IOException {
        return api.post( "account/customer/add", jsonRequest );
    }

    public String updateCustomer( String jsonRequest ) throws IOException {
        return api.post( "account/customer/upd", jsonRequest );
    }

    public int sendForgotPassword( String jsonRequest ) throws IOException {
        // Returns the int from postForStatus instead of response text, as the other postForStatus
        // and getStatus calls do.
        return api.postForStatus( "account/customer/forgot/pwd", jsonRequest );
    }

    public String loginCustomer( String jsonRequest ) throws IOException {
        return api.post( "account/customer/login", jsonRequest );
    }

    public String requestNewCode( String jsonRequest ) throws IOException {
        return api.post( "account/customer/newcode", jsonRequest );
    }

    public int loginLocale( Integer placeId, String jsonRequest ) throws IOException {
        // #LID# becomes the place id, so placeId 7 gives account/locale/7/login. A null placeId
        // throws NullPointerException at toString before any request is made.
        String endpoint = "account/locale/#LID#/login".replace("#LID#",
                        placeId.toString());
        return api.postForStatus( endpoint, jsonRequest );
    }

    public String sendOrder( String jsonRequest ) throws IOException {
        return api.post( "menu/ordine", jsonRequest );
    }

    public int addProduct( Integer placeId, String jsonRequest ) throws IOException {
        // placeId 7 gives menumanager/locale/7/newprod.
        String endpoint = "menumanager/locale/#LID#/newprod".replace("#LID#",
                placeId.toString());
        return api.postForStatus( endpoint, jsonRequest );
    }

    public int uploadProductImage( String jsonRequest ) throws IOException {
        return api.postForStatus( "menumanager/prod/neweimage", jsonRequest );
    }

    /**
     * Same path as deleteProduct, but this posts and returns the result code instead of
     * reading the status.
     */
    public int updateProduct( Integer placeId, Integer productId, String jsonRequest ) throws IOException {
        // placeId 7 and productId 42 give menumanager/locale/7/prod/42.
        String endpoint = "menumanager/locale/#LID#/prod/#PID#"
                .replace("#LID#", placeId.toString())
                .replace("#PID#", productId.toString() );
        return api.postForResult( endpoint, jsonRequest );
    }

    public void clearCache(){
        assetLoader.clearAssets();
    }

    public int deleteProduct( Integer placeId, Integer productId ) throws IOException {
        String endpoint = "menumanager/locale/#LID#/prod/#PID#"
                .replace("#LID#", placeId.toString())
                .replace("#PID#", productId.toString() );
        // A GET on the same path as updateProduct, returning only the int from getStatus.
        return api.getStatus( endpoint );
    }

    public InputStream getCategoryImage( Integer placeId, String file) throws IOException {
        // placeId 7 and file a.png open data/menu/7/cat/a.png through openMenuData.
        return openMenuData( placeId, "cat/" + file);
    }

    public String getCategory( Integer catId ) throws IOException {
        String endpoint = "menu/cat/" + catId.toString();
        // Category, variant and product reads all use id-only paths under menu/ and return the GET
        // body as text.
        return api.get( endpoint );
    }

    public String getCategoryDescription( Integer catId ) throws IOException {
        String endpoint = "menu/cat/desc/" + catId.toString();
        return api.get( endpoint );
    }

    public String getGenericData( Integer placeId ) throws IOException {
        String endpoint = "locali/locale/genericdata/" + placeId.toString();
        return api.get( endpoint );
    }

    public String getAppVersion() throws IOException {
        return api.get( "sys/app/droid/version" );
    }

    /**
     * The first %d takes placeId and the second takes productId, so productId 3 and placeId 7 give
     * value/locale/7/prod/3/img.
     */
    public String getProductImage( int productId, int placeId ) throws IOException {
        String endpoint = String.format("value/locale/%d/prod/%d/img"
                , placeId, productId );
        return api.get( endpoint );
    }

    public String getMenuVersion( Integer placeId ) throws IOException {
        String endpoint = "locali/locale/uvm/" + placeId.toString();
        return api.get( endpoint );
    }

	/**
	 * placeId fills the first %d, so productId 42 and placeId 7 give value/locale/7/prod/42/scheda.
	 */
	public String getProductSheet(int productId, int placeId) throws IOException {
        String endpoint = String.format("value/locale/%d/prod/%d/scheda"
                , placeId, productId );
        return api.get( endpoint );
	}

    public String getVariant( Integer variantId ) throws IOException {
        String endpoint = "menu/var/" + variantId.toString();
        return api.get( endpoint );
    }

    public String getVariantDescription( Integer variantId ) throws IOException {
        String endpoint = "menu/var/desc/" + variantId.toString();
        return api.get( endpoint );
    }

    public String getLocale( Integer placeId) throws IOException {
        String endpoint = "locali/locale/" + placeId.toString();
        return api.get( endpoint );
    }

    public String getLocaleGroup( Integer groupId ) throws IOException {
        String endpoint = "locali/gruppo/" + groupId.toString();
        return api.get( endpoint );
    }

    public String getTakeAwayDates( Integer placeId ) throws IOException {
        String endpoint = "locali/locale/tad/" + placeId.toString();
        return api.get( endpoint );
    }

    public String getTakeAwayTimes( Integer placeId) throws IOException {
        String endpoint = "locali/locale/tat/" + placeId.toString();
        return api.get( endpoint );
    }

    public String getProductCategories( Integer productId ) throws IOException {
        String endpoint = "menu/prodcat/" + productId.toString();
        return api.get( endpoint );
    }

    public InputStream openProductImage( Integer placeId, String img ) throws IOException {
        // openProductImage and openProductFile build the same prod/ path, so both read from
        // data/menu/<placeId>/prod/.
        return openMenuData( placeId, "prod/" + img );
    }

    public InputStream openProductFile( Integer placeId, String fileName ) throws IOException {
        return openMenuData( placeId, "prod/" + fileName );
    }

    public String getProduct( Integer productId, boolean details ) throws IOException {
        // details true appends /1 and false appends /0, so productId 5 with details gives
        // menu/prod/5/1.
        String endpoint = "menu/prod/" + productId.toString() + (details ? "/1" : "/0");
        return api.get( endpoint );
    }

    public String getProductDescription( Integer productId ) throws IOException {
        String endpoint = "menu/prod/desc/" + productId.toString();
        return api.get( endpoint );
    }

    public InputStream openMenuData( Integer placeId, String fileName ) throws IOException {
        // placeId is joined as text, so a null placeId yields the segment null rather than an
        // exception. placeId 7 and prod/12_2.epi give data/menu/7/prod/12_2.epi.
        String endpoint = "data/menu/" + placeId + "/" + fileName;
        return assetLoader.openAsset( endpoint );
    }

    public String getProductVariants( Integer productId ) throws IOException {
        String endpoint = "menu/varcatprod/" + productId.toString();
        return api.get( endpoint );
    }

    public String geocodeAddress( String jsonRequest ) throws IOException {
        // The two address lookups post the given JSON to address/str and address/gps under
        // locali/locale/.
        return api.post( "locali/locale/address/str", jsonRequest );
    }

    public String locateAddress( String jsonRequest ) throws IOException {
        return api.post( "locali/locale/address/gps", jsonRequest );
    }

}
