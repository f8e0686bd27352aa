package kr.co.sysavan.pinkfongid.membership

/**
 * 회원 모듈에 필요한 설정 정보
 */
class Config private constructor(builder: Builder) {

    /**
     * 멤버십 Server 정보
     */
    internal val membershipServer: Server.Membership

    /**
     * 상품 Server 정보
     */
    internal val productServer: Server

    /**
     * 판매 플랫폼
     */
    internal val market: Market

    /**
     * 화면을 세로 모드로 변환 시, 회전을 고정시킬 지 여부
     */
    internal val isScreenVertical: Boolean

    /**
     * 기기연결 Deeplink 형태의 URL을 이용한 유입 시, Deeplink에 포함된 utm_source 값
     */
    internal val deviceConnectUtmSource: String?

    companion object {

        internal const val DEFAULT_TIMEOUT_MILLIS: Long = 10_000L
        internal const val DEFAULT_RETRY: Int = 1

        // Shared by every Config. Each Config construction overwrites this and retry with its
        // server's values, so the most recently built Config decides them.
        var timeout: Long = DEFAULT_TIMEOUT_MILLIS

        var retry: Int = DEFAULT_RETRY

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    sealed class Server {
        /**
         * 서버에서 테스트 모드 사용 여부
         */
        abstract val isTest: Boolean

        /**
         * API 호출 시, 레스판스 대기 제한 시간
         */
        abstract val timeout: Long

        /**
         * API 호출 실패 시, 리트라이 횟수
         */
        abstract val retry: Int

        /**
         * 서버의 URL 정보
         */
        abstract val url: String

        data class Membership(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            /**
             * Picked once at construction from isTest. As a body property it is left out of the
             * data class equals, hashCode and copy parameters, but it always follows isTest.
             */
            override val url: String = if (isTest) TEST_URL else LIVE_URL

            private companion object {
                @Deprecated("")
                const val LIVE_URL = "https://membership.kidsapp.example"

                @Deprecated("")
                const val TEST_URL = "https://membership-test.kidsapp.example"
            }
        }

        data class Pinkfongtv(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            override val url: String = if (isTest) TEST_URL else LIVE_URL

            private companion object {
                @Deprecated("")
                const val LIVE_URL = "https://ptv.kidsapp.example"

                @Deprecated("")
                const val TEST_URL = "https://ptv-test.kidsapp.example"
            }
        }

        data class Interactive(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            override val url: String = if (isTest) TEST_URL else LIVE_URL

            private companion object {
                @Deprecated("")
                const val LIVE_URL = "https://interactive.kidsapp.example"

                @Deprecated("")
                const val TEST_URL = "https://interactive-test.kidsapp.example"
            }
        }
    }

    /**
     * 회원이 판매 된 플랫폼 정보
     */
    sealed class Market {
        object PlusWeb : Market()
        object Google : Market()
        data class Amazon(
            val isSandbox: Boolean,
        ) : Market()
    }

    class Builder {

        /**
         * 회원 모듈에서 사용할 서버 정보
         */
        private var server: Server? = null

        /**
         * 회원이 판매 된 플랫폼 정보
         */
        private var market: Market? = null

        /**
         * 화면을 회전시키지 않을 지 여부
         */
        private var isScreenVertical = false

        /**
         * 기기연결 Deeplink 형태의 URL을 이용한 유입 시, Deeplink에 포함된 utm_source 값
         */
        private var deviceConnectUtmSource: String? = null

        /**
         * 서버정보를 설정합니다.
         *
         * @param server[Server] 회원 서버 주소 설정
         */
        fun setServer(
            server: Server,
        ): Builder = apply {
            this.server = server
        }

        /**
         * 회원이 판매 된 플랫폼 정보를 설정합니다.
         *
         * @param market[Market] 플랫폼 설정
         */
        fun setMarket(
            market: Market,
        ): Builder = apply {
            this.market = market
        }

        /**
         * 화면을 회전시키지 않고, 세로 모드로 고정합니다.
         */
        fun setScreenVertical(): Builder = apply {
            // No setter turns this back off. A Builder that never calls this builds a Config with
            // false.
            this.isScreenVertical = true
        }

        /**
         * 기기연결 Deeplink 형태의 URL을 이용한 유입 시, Deeplink에 포함된 utm_source 값을 설정합니다.
         *
         * @param utmSource utm_source 값
         */
        fun setDeviceConnectUtmSource(
            utmSource: String
        ): Builder = apply {
            this.deviceConnectUtmSource = utmSource
        }

        fun getServer(): Server? {
            return server
        }

        fun getMarket(): Market? {
            return market
        }

        fun isScreenVertical(): Boolean {
            return isScreenVertical
        }

        fun getDeviceConnectUtmSource(): String? {
            return deviceConnectUtmSource
        }

        /**
         * 빌더패턴을 이용해 설정한 정보를 반영하여 [Config] 설정값을 가져옵니다.
         *
         * @return Config 설정값
         */
        fun build(): Config {
            return Config(
                builder = this
            )
        }
    }

    init {
        // build() throws IllegalArgumentException when setServer was never called. The server is
        // checked before the market, so a builder missing both reports the server.
        requireNotNull(builder.getServer()).also { productServer = it }

        // The membership server always mirrors the given server's test mode, timeout and retry.
        // For example, Pinkfongtv(isTest = true, timeout = 5000) gives Membership(isTest = true,
        // timeout = 5000, retry = 1).
        membershipServer = Server.Membership(
            isTest = productServer.isTest,
            timeout = productServer.timeout,
            retry = productServer.retry
        )

        // build() throws IllegalArgumentException when setMarket was never called.
        requireNotNull(builder.getMarket()).also { market = it }

        // Runs only after both required checks pass, so a failed build leaves the shared timeout
        // and retry unchanged.
        timeout = productServer.timeout
        retry = productServer.retry
        isScreenVertical = builder.isScreenVertical()
        deviceConnectUtmSource = builder.getDeviceConnectUtmSource()
    }
}
