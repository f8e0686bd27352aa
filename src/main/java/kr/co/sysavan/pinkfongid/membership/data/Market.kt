/*
 * Chooses the store backend and builds its MarketManager by reflection. When the configured market
 * is PlusWeb, init only sets current, and INSTANCE stays uninitialized. Otherwise createStore
 * probes the Amazon and Google classes and instantiates the found one as an AppStore. That store's
 * appStoreClass is then constructed with the application context into INSTANCE, so init must run
 * before INSTANCE is read.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.MembershipManager

internal enum class Market(val pkg: String, val marketName: String) {
  GOOGLE_PLAY("kr.co.sysavan.pinkfongid.membership.Google", "googlemarket"),
  AMAZON("kr.co.sysavan.pinkfongid.membership.Amazon", "amazon"),
  PLUS_WEB("kr.co.sysavan.pinkfongid.membership.PlusWeb", "plusweb"),
  NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

  companion object {
    var current = NOT_FOUND
    lateinit var INSTANCE: MarketManager

    fun init(context: Context) {
      if(MembershipManager.config.market is Config.Market.PlusWeb) {
        current = PLUS_WEB
      } else {
        val appStore = createStore()
        INSTANCE = appStore.appStoreClass
          .getConstructor(Context::class.java).newInstance(context.applicationContext) as MarketManager
      }
    }

    private fun createStore(): AppStore {
      val classNames = findMarketCls(AMAZON, GOOGLE_PLAY)
      return createMarketInstance(classNames)
    }

    /**
     * 클래스패스에 있는 마켓 중 첫 번째 클래스 이름을 반환하고, 찾은 마켓을 current에 설정
     */
    private fun findMarketCls(vararg markets: Market): String {
      val found: List<String> = markets.mapNotNull {
        try {
          Class.forName(it.pkg).name.also { pkg -> current = it }
        } catch (e: ClassNotFoundException) {
          null
        }
      }
      // If neither store class is on the classpath, init fails with ClassNotFoundException.
      if (found.isEmpty()) {
        throw ClassNotFoundException()
      }
      return found.first()
    }

    private fun createMarketInstance(marketCls: String): AppStore {
      return try {
        val marketCreator = Class.forName(marketCls)
        marketCreator.getConstructor().newInstance() as AppStore
      } catch (e: Exception) {
        throw IllegalStateException()
      }
    }
  }
}
