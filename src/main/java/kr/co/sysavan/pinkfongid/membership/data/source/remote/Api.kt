/*
 * Holds the two Retrofit services used for membership and product calls. init must run before
 * either property is read, since both are lateinit and throw until assigned; each call to init
 * builds fresh clients from the given Config.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.sscore.SSShared
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object Api {
    lateinit var MEMBERSHIP: MembershipApiService

    lateinit var PRODUCT: ProductApiService


    fun init(config: Config) {
        // Each service gets its own Retrofit and OkHttpClient from createBaseRetrofitBuilder,
        // differing only in base URL.
        MEMBERSHIP = createBaseRetrofitBuilder(config)
            .baseUrl(config.membershipServer.baseUrl())
            .build()
            .create(MembershipApiService::class.java)
        PRODUCT = createBaseRetrofitBuilder(config)
            .baseUrl(config.productServer.baseUrl())
            .build()
            .create(ProductApiService::class.java)
    }

    /**
     * The manifest's meta-data `membership.<server>_url` (membership_url, interactive_url,
     * pinkfongtv_url), when set, stands in for the server's own address.
     */
    private fun Config.Server.baseUrl() =
        SSShared.appMetaData.getString("membership.${javaClass.simpleName.lowercase()}_url", url)!!

    /**
     * Both services take their connect and read timeouts, in milliseconds, from productServer's
     * timeout, and decode bodies with Gson.
     */
    private fun createBaseRetrofitBuilder(config: Config): Retrofit.Builder {
        return Retrofit.Builder()
            .client(OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor()
                    .apply {
                        // BODY level logs the headers and full request and response bodies of
                        // every call.
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                .connectTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
                .readTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
                .build())
            .addConverterFactory(GsonConverterFactory.create())
    }
}
