/*
 * Checks that the stores keep their data after MMKV is initialized again, and that the HTTP client
 * adds a bearer token only once one is stored. Each store test writes through a store and calls
 * reload, as an app restart would. It then reads back through the same store's getters. The
 * network test points NetworkManager at a local MockWebServer and reads the headers of the
 * requests it received, in the order they were sent.
 */
package com.mirotro.taxcalc.store

import com.mirotro.taxcalc.net.http.NetworkManager
import com.mirotro.taxcalc.tax.FamilySplitReport
import com.mirotro.taxcalc.tax.IncomeCategory
import com.mirotro.taxcalc.tax.LedgerEntry
import com.mirotro.taxcalc.util.MMKVStore
import com.mirotro.taxcalc.util.UserPrefs
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET

/**
 * Robolectric supplies the Application used as the Context when MMKV and NetworkManager are
 * initialized.
 */
@RunWith(RobolectricTestRunner::class)
class StoresTest {

    /**
     * A minimal Retrofit service whose GET path is resolved against the base URL that
     * NetworkManager is initialized with.
     */
    private interface PingService {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    /** A fresh init reads what the last one wrote, as after an app restart. */
    private fun reload() = MMKVStore.init(RuntimeEnvironment.getApplication())

    /**
     * The loaded list must equal a list holding only the added entry, so the ledger must be empty
     * when the test begins.
     */
    @Test
    fun ledgerEntriesAndReportsSurviveReload() {
        val entry = LedgerEntry(year = 2026, month = 3, category = IncomeCategory.LABOR,
            grossAmount = 3000.0, taxWithheld = 440.0, netAmount = 2560.0)
        FamilyLedgerStore.addEntry(entry)
        FamilyLedgerStore.saveReport(FamilySplitReport(spouseAAnnualSalary = 240000.0, spouseBAnnualSalary = 60000.0,
            optimalTotalTax = 1000.0, baselineTotalTax = 3000.0, taxSaved = 2000.0, spouseASpecialMonthly = 3000.0,
            spouseBSpecialMonthly = 0.0, summaryAdvice = "A", advices = emptyList()))
        reload()
        assertEquals(listOf(entry), FamilyLedgerStore.loadEntries())
        // single() also requires that exactly one report is stored.
        assertEquals(2000.0, FamilyLedgerStore.loadReports().single().taxSaved, 0.0)
    }

    @Test
    fun userLoginAndClear() {
        // No token may be stored at the start, or this first check fails.
        assertFalse(UserPrefs.isLoggedIn)
        UserPrefs.saveLogin("13812345678", "Li", "tok")
        reload()
        assertTrue(UserPrefs.isLoggedIn)
        assertEquals("13812345678", UserPrefs.userPhone)
        UserPrefs.privacyAgreed = true
        // Consent is set just before clear to show that clear leaves it in place while removing
        // the three login keys.
        UserPrefs.clear()
        assertFalse(UserPrefs.isLoggedIn)
        // A removed key reads back as the store's empty default.
        assertEquals("", UserPrefs.nickname)
        assertTrue(UserPrefs.privacyAgreed)
        assertEquals("138****5678", UserPrefs.maskPhone("13812345678"))
        // Five characters is under the seven needed to mask, so the number comes back unchanged.
        assertEquals("12345", UserPrefs.maskPhone("12345"))
    }

    @Test
    fun calcPrefsRoundTrip() {
        // 10,000 is what monthlySalary reads before anything has been written.
        assertEquals(10000.0, CalcPrefs.monthlySalary, 0.0)
        CalcPrefs.monthlySalary = 18000.5
        CalcPrefs.socialInsuranceMonthly = 2100.0
        CalcPrefs.monthsPaid = 7
        CalcPrefs.saveDeductionMonthlyTotal(3000.0)
        reload()
        assertEquals(18000.5, CalcPrefs.monthlySalary, 0.0)
        assertEquals(2100.0, CalcPrefs.socialInsuranceMonthly, 0.0)
        assertEquals(7, CalcPrefs.monthsPaid)
        assertEquals(3000.0, CalcPrefs.loadDeductionMonthlyTotal(), 0.0)
    }

    @Test
    fun historySaveLoadClear() {
        HistoryStore.save(HistoryRecord("old", "s", "labor", mapOf("gross" to 3000.0)))
        HistoryStore.save(HistoryRecord("home", "s", "home", mapOf("salary" to 12000.0, "social" to 1500.0, "months" to 6.0)))
        reload()
        val records = HistoryStore.load()
        // load returns the newest record first: "home" was saved second and is listed first.
        assertEquals(listOf("home", "old"), records.map { it.title })
        assertEquals(12000.0, records[0].params["salary"] as Double, 0.0)
        // Numeric params come back as Double, so months, saved as 6.0, is cast to Double before
        // toInt.
        assertEquals(6, (records[0].params["months"] as Double).toInt())
        HistoryStore.clear()
        assertTrue(HistoryStore.load().isEmpty())
    }

    @Test
    fun bearerHeaderOnlyWithStoredToken() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
            // The singleton is reset before init so the client is built for this server's URL and
            // not one from an earlier test.
            NetworkManager.resetForTest()
            NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString())
            val service = NetworkManager.createService<PingService>()
            service.ping().execute()
            // takeRequest hands back requests in arrival order, so this is the call made before
            // any token was saved.
            assertNull(server.takeRequest().getHeader("Authorization"))
            // The token is saved after the service was created, and the next request still carries
            // it. The test therefore expects the header to be read from UserPrefs for each
            // request, not fixed when the client is built.
            UserPrefs.saveLogin("13812345678", "", "tok")
            service.ping().execute()
            val request = server.takeRequest()
            assertEquals("Bearer tok", request.getHeader("Authorization"))
            // Every request must also carry a non-empty User-Agent.
            assertTrue(request.getHeader("User-Agent").orEmpty().isNotEmpty())
        }
    }
}
