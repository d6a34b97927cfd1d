/*
 * Hosts a single screen picked by an integer code. newIntent puts the code into an explicit intent
 * for this activity. onCreate reads the code back, walks a chain of switch tables to build one
 * BaseFragment2, gives it the intent's extras as arguments and installs it through
 * replaceFragment. The fragment is kept in a field, and onKeyDown and onWindowFocusChanged forward
 * to it, so those forwards depend on onCreate having run. A missing or unmatched code, and the
 * codes 259 and 356, finish the activity and leave that field null, which every forward checks.
 */
package com.drararia.westore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.drararia.westore.BaseFragment2;
import com.drararia.westore.DoActivity;
import account.AccountOrdersFragment;
import account.ProfileFragment;
import account.WalletFragment;
import account.RechargeFragment;
import account.ReturnFragment;
import account.RefundFragment;
import account.InvoiceFragment;
import account.ShareSettingFragment;
import account.BindFragment;
import account.ThirdPartyBindFragment;
import account.PayPasswordFragment;
import account.BankCardFragment;
import account.BankCardAddFragment;
import account.BankCardEditFragment;
import account.AccountSettingsFragment;
import account.CertifyFragment;
import account.CertifyResultFragment;
import account.FlowFragment;
import account.ProfileEditFragment;
import account.AvatarFragment;
import account.SecurityFragment;
import account.TermsFragment;
import account.AboutFragment;
import account.AccountHelpFragment;
import account.NotifyListFragment;
import account.AccountMessageFragment;
import account.AccountTipsFragment;
import account.WithdrawFragment;
import account.DepositFragment;
import account.ExpenseFragment;
import account.ShipFragment;
import app.account.BalanceFragment;
import app.account.CardIdFragment;
import app.account.LogisticsFragment2;
import app.account.TelephoneChangeFragment;
import app.account.SafeSettingFragment;
import app.account.PasswordSettingFragment;
import app.account.SignatureFragment;
import app.account.LogisticsFragment;
import com.drararia.westore.activity.gooddetail.GoodDetailFragment2;
import account.AccountInfoFragment;
import account.AccountDetailFragment;
import app.help.HelpCentreFragment;
import app.help.HelpUsingFragment;
import help.HelpListFragment;
import app.fragment.ImagePreviewFragment;
import goodsdetail.FaqFragment;
import groupbuy2.GroupBuyDetailFragment4;
import groupbuy2.GroupDetailFragment;
import groupbuy3.GroupBuyDetailActivity;
import groupbuy3.GroupBuyDetailFragment;
import groupsub.GroupSubFragment;

/**
 * Each creation of this activity shows one fragment, chosen once in onCreate. Callers pass the
 * FRAGMENT_ constants to newIntent, but onCreate matches literal numbers rather than these names.
 * The constants and the cases therefore agree only by hand: changing a constant's value changes
 * which screen its callers open, and the switch is left untouched.
 */
public class AgentActivity extends DoActivity {
    /**
     * The codes come in runs with gaps between them, and each run has its own switch in onCreate.
     * Each constant's value equals the number in its name, so the name gives the code and nothing
     * about the screen. The switch in onCreate is where the screen for a code is looked up.
     */
    public static final int FRAGMENT_144 = 144;
    public static final int FRAGMENT_145 = 145;
    public static final int FRAGMENT_146 = 146;
    public static final int FRAGMENT_147 = 147;
    public static final int FRAGMENT_148 = 148;
    public static final int FRAGMENT_149 = 149;
    public static final int FRAGMENT_150 = 150;
    public static final int FRAGMENT_151 = 151;
    public static final int FRAGMENT_152 = 152;
    public static final int FRAGMENT_153 = 153;
    public static final int FRAGMENT_259 = 259;
    public static final int FRAGMENT_260 = 260;
    public static final int FRAGMENT_261 = 261;
    public static final int FRAGMENT_262 = 262;
    public static final int FRAGMENT_263 = 263;
    public static final int FRAGMENT_264 = 264;
    public static final int FRAGMENT_265 = 265;
    public static final int FRAGMENT_272 = 272;
    public static final int FRAGMENT_273 = 273;
    public static final int FRAGMENT_274 = 274;
    public static final int FRAGMENT_275 = 275;
    public static final int FRAGMENT_276 = 276;
    public static final int FRAGMENT_277 = 277;
    public static final int FRAGMENT_278 = 278;
    public static final int FRAGMENT_279 = 279;
    public static final int FRAGMENT_280 = 280;
    public static final int FRAGMENT_288 = 288;
    public static final int FRAGMENT_289 = 289;
    public static final int FRAGMENT_290 = 290;
    public static final int FRAGMENT_291 = 291;
    public static final int FRAGMENT_292 = 292;
    public static final int FRAGMENT_293 = 293;
    public static final int FRAGMENT_306 = 306;
    public static final int FRAGMENT_307 = 307;
    public static final int FRAGMENT_308 = 308;
    public static final int FRAGMENT_309 = 309;
    public static final int FRAGMENT_310 = 310;
    public static final int FRAGMENT_312 = 312;
    public static final int FRAGMENT_313 = 313;
    public static final int FRAGMENT_320 = 320;
    public static final int FRAGMENT_321 = 321;
    public static final int FRAGMENT_322 = 322;
    public static final int FRAGMENT_323 = 323;
    public static final int FRAGMENT_324 = 324;
    public static final int FRAGMENT_325 = 325;
    public static final int FRAGMENT_326 = 326;
    public static final int FRAGMENT_328 = 328;
    public static final int FRAGMENT_329 = 329;
    public static final int FRAGMENT_336 = 336;
    public static final int FRAGMENT_337 = 337;
    public static final int FRAGMENT_338 = 338;
    public static final int FRAGMENT_339 = 339;
    public static final int FRAGMENT_340 = 340;
    public static final int FRAGMENT_341 = 341;
    public static final int FRAGMENT_342 = 342;
    public static final int FRAGMENT_343 = 343;
    public static final int FRAGMENT_344 = 344;
    public static final int FRAGMENT_345 = 345;
    public static final int FRAGMENT_352 = 352;
    public static final int FRAGMENT_353 = 353;
    public static final int FRAGMENT_354 = 354;
    public static final int FRAGMENT_355 = 355;
    public static final int FRAGMENT_356 = 356;
    public static final int FRAGMENT_357 = 357;
    public static final int FRAGMENT_358 = 358;
    public static final int FRAGMENT_359 = 359;
    public static final int FRAGMENT_360 = 360;
    public static final int FRAGMENT_361 = 361;
    public static final int FRAGMENT_368 = 368;
    public static final int FRAGMENT_369 = 369;
    public static final int FRAGMENT_370 = 370;
    public static final int FRAGMENT_371 = 371;
    public static final int FRAGMENT_372 = 372;
    public static final int FRAGMENT_373 = 373;
    public static final int FRAGMENT_374 = 374;
    public static final int FRAGMENT_375 = 375;
    public static final int FRAGMENT_376 = 376;
    public static final int FRAGMENT_377 = 377;
    public static final int FRAGMENT_384 = 384;
    public static final int FRAGMENT_385 = 385;
    public static final int FRAGMENT_386 = 386;
    public static final int FRAGMENT_387 = 387;
    public static final int FRAGMENT_388 = 388;
    public static final int FRAGMENT_389 = 389;
    public static final int FRAGMENT_390 = 390;
    public static final int FRAGMENT_391 = 391;
    public static final int FRAGMENT_392 = 392;
    public static final int FRAGMENT_393 = 393;
    /**
     * The intent extra key under which newIntent stores the code and from which onCreate reads it.
     * onCreate passes the whole extras bundle to the fragment, so this entry also appears in the
     * fragment's arguments.
     */
    public static final String EXTRA_FRAGMENT = "extra_fragment";
    /**
     * These constants sit out of numeric order after EXTRA_FRAGMENT. Where they are declared has
     * no effect on lookup, which goes by the literal numbers in onCreate. 256 is resolved only in
     * the last table of onCreate, while 258 is matched in the second.
     */
    public static final int FRAGMENT_256 = 256;
    public static final int FRAGMENT_257 = 257;
    public static final int FRAGMENT_258 = 258;
    public static final int FRAGMENT_400 = 400;
    public static final int FRAGMENT_401 = 401;
    public static final int FRAGMENT_402 = 402;
    public static final int FRAGMENT_403 = 403;
    public static final int FRAGMENT_404 = 404;
    public static final int FRAGMENT_405 = 405;
    public static final int FRAGMENT_406 = 406;
    public static final int FRAGMENT_407 = 407;
    public static final int FRAGMENT_408 = 408;
    public static final int FRAGMENT_409 = 409;
    /**
     * Codes from 512 upward are handled by the last run tables in onCreate. They are tried only
     * after every lower run has missed, so they take the longest path through the nesting.
     */
    public static final int FRAGMENT_512 = 512;
    public static final int FRAGMENT_513 = 513;
    public static final int FRAGMENT_514 = 514;
    public static final int FRAGMENT_515 = 515;
    public static final int FRAGMENT_516 = 516;
    public static final int FRAGMENT_517 = 517;
    public static final int FRAGMENT_518 = 518;
    public static final int FRAGMENT_519 = 519;
    public static final int FRAGMENT_520 = 520;
    public static final int FRAGMENT_521 = 521;
    public static final int FRAGMENT_528 = 528;
    public static final int FRAGMENT_529 = 529;
    public static final int FRAGMENT_530 = 530;
    public static final int FRAGMENT_531 = 531;
    public static final int FRAGMENT_532 = 532;
    public static final int FRAGMENT_533 = 533;
    public static final int FRAGMENT_534 = 534;
    public static final int FRAGMENT_535 = 535;
    public static final int FRAGMENT_536 = 536;
    public static final int FRAGMENT_537 = 537;
    public static final int FRAGMENT_544 = 544;
    public static final int FRAGMENT_545 = 545;
    public static final int FRAGMENT_546 = 546;
    public static final int FRAGMENT_547 = 547;
    public static final int FRAGMENT_548 = 548;
    /**
     * 304 and 297 belong to no run above and are matched only in the final table of onCreate,
     * after every run-based table has missed.
     */
    public static final int FRAGMENT_304 = 304;
    public static final int FRAGMENT_297 = 297;
    public static final int FRAGMENT_311 = 311;
    /**
     * Holds the fragment built in onCreate, or null when the code ended the activity or matched
     * nothing. onKeyDown and onWindowFocusChanged read this field, so it must be set before they
     * run. Assigning a new value here does not put it on screen unless replaceFragment is also
     * called with it. The field is package-private, so other code in the same package can reach it
     * too.
     */
    BaseFragment2 fragment = null;

    /**
     * Builds and installs the screen for the intent's code. The choice does not depend on
     * savedInstanceState. Each time the activity is created, including after recreation, a fresh
     * fragment is made and handed to replaceFragment again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The platform throws if a window feature is requested after
        // content has been added, so this call has to stay ahead of super.onCreate and of anything
        // that sets a layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs after the window feature request and before any fragment is built, so the base
        // class has finished its own creation by the time replaceFragment is called.
        super.onCreate(savedInstanceState);
        // Read once, up front; this is the bundle given to the chosen fragment as its arguments.
        // It can be null when the intent has no extras. In that case the code below is -1, no
        // fragment is built, and the bundle is never used.
        Bundle extras = getIntent().getExtras();
        // -1 is the fallback when the intent has no such extra. No table has a case for -1, so it
        // passes through all eighteen switches and reaches finish() in the last one.
        int fragmentEx = getIntent().getIntExtra(EXTRA_FRAGMENT, -1);
        // The lookup is a chain of switches, one per block of codes. Each table's default falls
        // into the next table. For example, 313 misses every block from 144–153 through 544–548
        // and is only matched in the last table, where it gives GoodDetailFragment2. 999 misses
        // every table and reaches finish().
        switch (fragmentEx) {
            // Codes 144 to 153 form the first run, and every value in it has a case. Each of these
            // codes is settled here and jumps straight to the null check after the chain, without
            // entering any nested switch.
            case 144:
                this.fragment = new AddressFragment();
                break;
            // AddressEditFragment is also built for 272. The two codes differ only in the
            // EXTRA_FRAGMENT value left in the fragment's arguments.
            case 145:
                this.fragment = new AddressEditFragment();
                break;
            // AccountOrdersFragment is also built for 279 and 307, so three codes lead to the same
            // class with different EXTRA_FRAGMENT values in its arguments.
            case 146:
                this.fragment = new AccountOrdersFragment();
                break;
            case 147:
                this.fragment = new TotalFeeDetailFragment();
                break;
            case 148:
                this.fragment = new GroupSubFragment();
                break;
            case 149:
                this.fragment = new CommentListFragment();
                break;
            case 150:
                this.fragment = new CouponFragment();
                break;
            case 151:
                this.fragment = new ProfileFragment();
                break;
            case 152:
                this.fragment = new SpecialGoodsFragment();
                break;
            case 153:
                this.fragment = new CustomerServiceFragment();
                break;
            // Every code outside 144 to 153 continues here. The same pattern repeats for each
            // later run, so the depth of a case shows how many tables a code must miss before it
            // is reached.
            default:
                // Codes 258 to 265. 256 sits just below this run but is not listed here; it is
                // matched only in the final table.
                switch (fragmentEx) {
                    // GoodsListFragment6 is also built for 513 in a much later table.
                    case 258:
                        this.fragment = new GoodsListFragment6();
                        break;
                    // Ends the activity instead of picking a screen. finish() only asks for the
                    // activity to close, so onCreate carries on. The field is still null, so the
                    // null check below skips the arguments and replaceFragment.
                    case 259:
                        finish();
                        break;
                    case 260:
                        // The keyboard opens with this
                        // search screen. This mode holds for this window for as long as the activity
                        // lives, which is fine because one instance only ever hosts one fragment.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        this.fragment = new SearchFragment();
                        break;
                    // 261 and 262 both build LoginFragment. The arguments are the intent's extras,
                    // so the code that was sent can still be read from them; nothing else here
                    // tells the two apart.
                    case 261:
                        this.fragment = new LoginFragment();
                        break;
                    case 262:
                        this.fragment = new LoginFragment();
                        break;
                    case 263:
                        this.fragment = new WalletFragment();
                        break;
                    case 264:
                        this.fragment = new CartFragment();
                        break;
                    // AddressFragment is also built for 144, 321 and 369, so four codes open the
                    // same class. A change to how that class reads its arguments reaches the
                    // callers of all four codes.
                    case 265:
                        this.fragment = new AddressFragment();
                        break;
                    default:
                        // Codes 272 to 280; every value in this run has a case.
                        switch (fragmentEx) {
                            case 272:
                                this.fragment = new AddressEditFragment();
                                break;
                            // InvoiceFragment is built for both 273 and 280.
                            case 273:
                                this.fragment = new InvoiceFragment();
                                break;
                            // MyCouponFragment is built for 274, 329 and 404, each in a different
                            // table.
                            case 274:
                                this.fragment = new MyCouponFragment();
                                break;
                            case 275:
                                this.fragment = new HomeFragment();
                                break;
                            case 276:
                                this.fragment = new FavoriteGoodsFragment();
                                break;
                            case 277:
                                this.fragment = new ReturnFragment();
                                break;
                            case 278:
                                this.fragment = new RefundFragment();
                                break;
                            case 279:
                                this.fragment = new AccountOrdersFragment();
                                break;
                            case 280:
                                this.fragment = new InvoiceFragment();
                                break;
                            default:
                                // Only 288 and 289 are listed here. Any other code goes on to the
                                // next switch, even one that lies just past them, such as 291.
                                switch (fragmentEx) {
                                    // ConfirmOrderFragment is also built for 406.
                                    case 288:
                                        this.fragment = new ConfirmOrderFragment();
                                        break;
                                    case 289:
                                        this.fragment = new GoodsListFragment();
                                        break;
                                    default:
                                        // Codes 291 to 293.
                                        switch (fragmentEx) {
                                            case 291:
                                                this.fragment = new SearchListFragment();
                                                break;
                                            // BrandListFragment is also built for 517.
                                            case 292:
                                                this.fragment = new BrandListFragment();
                                                break;
                                            case 293:
                                                this.fragment = new ShareSettingFragment();
                                                break;
                                            default:
                                                // Codes 306 to 310. 304 and 313 lie near this run
                                                // but are not here; they are settled only in the
                                                // final table.
                                                switch (fragmentEx) {
                                                    // OrderDetailFragment is also built for 373.
                                                    case 306:
                                                        this.fragment = new OrderDetailFragment();
                                                        break;
                                                    case 307:
                                                        this.fragment = new AccountOrdersFragment();
                                                        break;
                                                    case 308:
                                                        this.fragment = new BindFragment();
                                                        break;
                                                    case 309:
                                                        // The window is
                                                        // neither resized nor panned when the keyboard
                                                        // opens, so this screen's layout stays fixed under
                                                        // it. No other code sets this.
                                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                                                        this.fragment = new ThirdPartyBindFragment();
                                                        break;
                                                    case 310:
                                                        this.fragment = new LogisticsFragment();
                                                        break;
                                                    default:
                                                        // Codes 320 to 326; every value in the run has a
                                                        // case.
                                                        switch (fragmentEx) {
                                                            case 320:
                                                                this.fragment = new ReviewFragment();
                                                                break;
                                                            case 321:
                                                                this.fragment = new AddressFragment();
                                                                break;
                                                            // RechargeFragment is also built for 344.
                                                            case 322:
                                                                this.fragment = new RechargeFragment();
                                                                break;
                                                            case 323:
                                                                this.fragment = new BalanceFragment();
                                                                break;
                                                            case 324:
                                                                this.fragment = new PayPasswordFragment();
                                                                break;
                                                            case 325:
                                                                this.fragment = new HelpCentreFragment();
                                                                break;
                                                            case 326:
                                                                this.fragment = new HelpUsingFragment();
                                                                break;
                                                            default:
                                                                // Only 328 and 329 are listed. HelpListFragment is
                                                                // built again for 537.
                                                                switch (fragmentEx) {
                                                                    case 328:
                                                                        this.fragment = new HelpListFragment();
                                                                        break;
                                                                    case 329:
                                                                        this.fragment = new MyCouponFragment();
                                                                        break;
                                                                    default:
                                                                        // Codes 336 to 338.
                                                                        switch (fragmentEx) {
                                                                            case 336:
                                                                                this.fragment = new BankCardFragment();
                                                                                break;
                                                                            case 337:
                                                                                this.fragment = new BankCardAddFragment();
                                                                                break;
                                                                            case 338:
                                                                                this.fragment = new BankCardEditFragment();
                                                                                break;
                                                                            default:
                                                                                // Codes 340 to 345. SafeSettingFragment at 340 is
                                                                                // built again for 534.
                                                                                switch (fragmentEx) {
                                                                                    case 340:
                                                                                        this.fragment = new SafeSettingFragment();
                                                                                        break;
                                                                                    case 341:
                                                                                        this.fragment = new WishFragment();
                                                                                        break;
                                                                                    case 342:
                                                                                        this.fragment = new AccountSettingsFragment();
                                                                                        break;
                                                                                    case 343:
                                                                                        this.fragment = new NotifyFragment();
                                                                                        break;
                                                                                    case 344:
                                                                                        this.fragment = new RechargeFragment();
                                                                                        break;
                                                                                    case 345:
                                                                                        this.fragment = new CertifyResultFragment();
                                                                                        break;
                                                                                    default:
                                                                                        // Codes 352 to 361. 356 is the one code in this run
                                                                                        // that ends the activity instead of choosing a
                                                                                        // screen.
                                                                                        switch (fragmentEx) {
                                                                                            case 352:
                                                                                                this.fragment = new ReturnListFragment();
                                                                                                break;
                                                                                            case 353:
                                                                                                this.fragment = new BrandGoodsFragment();
                                                                                                break;
                                                                                            case 354:
                                                                                                this.fragment = new AgreementFragment();
                                                                                                break;
                                                                                            case 355:
                                                                                                this.fragment = new SettingFragment();
                                                                                                break;
                                                                                            // Has the same effect as 259: the activity is asked
                                                                                            // to finish, the field stays null, and nothing is
                                                                                            // attached.
                                                                                            case 356:
                                                                                                finish();
                                                                                                break;
                                                                                            case 357:
                                                                                                this.fragment = new ProfileEditFragment();
                                                                                                break;
                                                                                            case 358:
                                                                                                this.fragment = new RegisterFragment();
                                                                                                break;
                                                                                            case 359:
                                                                                                this.fragment = new AvatarFragment();
                                                                                                break;
                                                                                            case 360:
                                                                                                this.fragment = new CertifyFragment();
                                                                                                break;
                                                                                            case 361:
                                                                                                this.fragment = new SecurityFragment();
                                                                                                break;
                                                                                            default:
                                                                                                // Codes 369 to 377. Worked example: 373 misses the
                                                                                                // eleven tables before this one, from 144 to 153
                                                                                                // through 352 to 361. It is then matched here and
                                                                                                // gives OrderDetailFragment, the same class built
                                                                                                // for 306 in the sixth table.
                                                                                                switch (fragmentEx) {
                                                                                                    case 369:
                                                                                                        this.fragment = new AddressFragment();
                                                                                                        break;
                                                                                                    // 370 and 372 both build ImagePreviewFragment, and
                                                                                                    // 371 builds SecurityFragment, the same class as
                                                                                                    // 361.
                                                                                                    case 370:
                                                                                                        this.fragment = new ImagePreviewFragment();
                                                                                                        break;
                                                                                                    case 371:
                                                                                                        this.fragment = new SecurityFragment();
                                                                                                        break;
                                                                                                    case 372:
                                                                                                        this.fragment = new ImagePreviewFragment();
                                                                                                        break;
                                                                                                    case 373:
                                                                                                        this.fragment = new OrderDetailFragment();
                                                                                                        break;
                                                                                                    case 374:
                                                                                                        this.fragment = new LogisticsFragment2();
                                                                                                        break;
                                                                                                    case 375:
                                                                                                        this.fragment = new ExpenseFragment();
                                                                                                        break;
                                                                                                    case 376:
                                                                                                        this.fragment = new ShipFragment();
                                                                                                        break;
                                                                                                    case 377:
                                                                                                        this.fragment = new ServiceFragment();
                                                                                                        break;
                                                                                                    default:
                                                                                                        // Codes 384 to 393; every value in the run has a
                                                                                                        // case.
                                                                                                        switch (fragmentEx) {
                                                                                                            case 384:
                                                                                                                this.fragment = new TermsFragment();
                                                                                                                break;
                                                                                                            case 385:
                                                                                                                this.fragment = new AboutFragment();
                                                                                                                break;
                                                                                                            case 386:
                                                                                                                this.fragment = new AccountHelpFragment();
                                                                                                                break;
                                                                                                            case 387:
                                                                                                                this.fragment = new NotifyListFragment();
                                                                                                                break;
                                                                                                            case 388:
                                                                                                                this.fragment = new AccountMessageFragment();
                                                                                                                break;
                                                                                                            case 389:
                                                                                                                this.fragment = new SignatureFragment();
                                                                                                                break;
                                                                                                            case 390:
                                                                                                                this.fragment = new AccountTipsFragment();
                                                                                                                break;
                                                                                                            case 391:
                                                                                                                this.fragment = new AecommendedLanguageActivity();
                                                                                                                break;
                                                                                                            case 392:
                                                                                                                this.fragment = new WithdrawFragment();
                                                                                                                break;
                                                                                                            case 393:
                                                                                                                this.fragment = new DepositFragment();
                                                                                                                break;
                                                                                                            default:
                                                                                                                // Codes 400 to 409. 404 and 406 repeat classes
                                                                                                                // already built for codes in earlier tables.
                                                                                                                switch (fragmentEx) {
                                                                                                                    case 400:
                                                                                                                        this.fragment = new CardIdFragment();
                                                                                                                        break;
                                                                                                                    case 401:
                                                                                                                        this.fragment = new DirectDeliveryFragment();
                                                                                                                        break;
                                                                                                                    case 402:
                                                                                                                        this.fragment = new SeasonSpecialFragment();
                                                                                                                        break;
                                                                                                                    case 403:
                                                                                                                        this.fragment = new CouponDetailFragment();
                                                                                                                        break;
                                                                                                                    case 404:
                                                                                                                        this.fragment = new MyCouponFragment();
                                                                                                                        break;
                                                                                                                    case 405:
                                                                                                                        this.fragment = new GroupBuyFragment();
                                                                                                                        break;
                                                                                                                    case 406:
                                                                                                                        this.fragment = new ConfirmOrderFragment();
                                                                                                                        break;
                                                                                                                    case 407:
                                                                                                                        this.fragment = new GroupBuyDetailFragment4();
                                                                                                                        break;
                                                                                                                    case 408:
                                                                                                                        this.fragment = new FaqFragment();
                                                                                                                        break;
                                                                                                                    case 409:
                                                                                                                        this.fragment = new GroupDetailFragment();
                                                                                                                        break;
                                                                                                                    default:
                                                                                                                        // Codes 512 to 521; every value in the run has a
                                                                                                                        // case.
                                                                                                                        switch (fragmentEx) {
                                                                                                                            case 512:
                                                                                                                                this.fragment = new GoodsFlowFragment();
                                                                                                                                break;
                                                                                                                            case 513:
                                                                                                                                this.fragment = new GoodsListFragment6();
                                                                                                                                break;
                                                                                                                            case 514:
                                                                                                                                this.fragment = new GoodsListFragment3();
                                                                                                                                break;
                                                                                                                            case 515:
                                                                                                                                this.fragment = new SeaGoodsListFragment();
                                                                                                                                break;
                                                                                                                            case 516:
                                                                                                                                this.fragment = new FlowFragment();
                                                                                                                                break;
                                                                                                                            case 517:
                                                                                                                                this.fragment = new BrandListFragment();
                                                                                                                                break;
                                                                                                                            case 518:
                                                                                                                                this.fragment = new GroupBuyDetailFragment();
                                                                                                                                break;
                                                                                                                            case 519:
                                                                                                                                this.fragment = new GoodsListFragment8();
                                                                                                                                break;
                                                                                                                            case 520:
                                                                                                                                this.fragment = new SplashFragment();
                                                                                                                                break;
                                                                                                                            case 521:
                                                                                                                                this.fragment = new GroupBuyDetailActivity();
                                                                                                                                break;
                                                                                                                            default:
                                                                                                                                // Codes 528 to 537. 534 and 537 repeat classes built
                                                                                                                                // for 340 and 328.
                                                                                                                                switch (fragmentEx) {
                                                                                                                                    case 528:
                                                                                                                                        this.fragment = new GoodsListFragment5();
                                                                                                                                        break;
                                                                                                                                    case 529:
                                                                                                                                        this.fragment = new GoodsListFragment4();
                                                                                                                                        break;
                                                                                                                                    case 530:
                                                                                                                                        this.fragment = new SignInFragment();
                                                                                                                                        break;
                                                                                                                                    case 531:
                                                                                                                                        this.fragment = new TelephoneChangeFragment();
                                                                                                                                        break;
                                                                                                                                    case 532:
                                                                                                                                        this.fragment = new FavoritesFragment();
                                                                                                                                        break;
                                                                                                                                    case 533:
                                                                                                                                        this.fragment = new FootPrintFragment();
                                                                                                                                        break;
                                                                                                                                    case 534:
                                                                                                                                        this.fragment = new SafeSettingFragment();
                                                                                                                                        break;
                                                                                                                                    case 535:
                                                                                                                                        this.fragment = new PasswordSettingFragment();
                                                                                                                                        break;
                                                                                                                                    case 536:
                                                                                                                                        this.fragment = new AmazonWebViewFragment();
                                                                                                                                        break;
                                                                                                                                    case 537:
                                                                                                                                        this.fragment = new HelpListFragment();
                                                                                                                                        break;
                                                                                                                                    default:
                                                                                                                                        // Codes 544 to 548, the highest run. A code above
                                                                                                                                        // 548, such as 600, misses this table and the next
                                                                                                                                        // and ends in finish().
                                                                                                                                        switch (fragmentEx) {
                                                                                                                                            case 544:
                                                                                                                                                this.fragment = new GoodsListFragment();
                                                                                                                                                break;
                                                                                                                                            case 545:
                                                                                                                                                this.fragment = new CouponExchangeActivity();
                                                                                                                                                break;
                                                                                                                                            case 546:
                                                                                                                                                this.fragment = new AmazonWebViewFragment();
                                                                                                                                                break;
                                                                                                                                            case 547:
                                                                                                                                                this.fragment = new GoodsListFragment7();
                                                                                                                                                break;
                                                                                                                                            case 548:
                                                                                                                                                this.fragment = new SizeGuideFragment();
                                                                                                                                                break;
                                                                                                                                            default:
                                                                                                                                                // Last table. The four codes here belong to no run
                                                                                                                                                // above, so they are tried only after the seventeen
                                                                                                                                                // earlier switches have all missed. A new code that
                                                                                                                                                // fits no run can be added here without moving any
                                                                                                                                                // other case.
                                                                                                                                                switch (fragmentEx) {
                                                                                                                                                    case 256:
                                                                                                                                                        this.fragment = new CategoryFragment2();
                                                                                                                                                        break;
                                                                                                                                                    case 297:
                                                                                                                                                        this.fragment = new AccountInfoFragment();
                                                                                                                                                        break;
                                                                                                                                                    case 304:
                                                                                                                                                        this.fragment = new AccountDetailFragment();
                                                                                                                                                        break;
                                                                                                                                                    case 313:
                                                                                                                                                        this.fragment = new GoodDetailFragment2();
                                                                                                                                                        break;
                                                                                                                                                    // Besides unlisted codes, this branch also catches
                                                                                                                                                    // -1, the value read when the intent has no
                                                                                                                                                    // EXTRA_FRAGMENT.
                                                                                                                                                    default:
                                                                                                                                                        // unknown code: nothing to show
                                                                                                                                                        finish();
                                                                                                                                                        break;
                                                                                                                                                }
                                                                                                                                                break;
                                                                                                                                        }
                                                                                                                                        break;
                                                                                                                                }
                                                                                                                                break;
                                                                                                                        }
                                                                                                                        break;
                                                                                                                }
                                                                                                                break;
                                                                                                        }
                                                                                                        break;
                                                                                                }
                                                                                                break;
                                                                                        }
                                                                                        break;
                                                                                }
                                                                                break;
                                                                        }
                                                                        break;
                                                                }
                                                                break;
                                                        }
                                                        break;
                                                }
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
                // Each nested switch is the last label of its outer switch, so these trailing
                // breaks only close that label. Whichever path ran, control reaches the null check
                // below exactly once.
                break;
        }
        // Null here means a finish() branch ran. A non-null fragment means a case matched, which
        // requires the EXTRA_FRAGMENT entry to be present, so extras is non-null in this branch
        // too.
        if (this.fragment != null) {
            // Arguments are set before replaceFragment receives the fragment, so they are in place
            // before it is shown. They hold EXTRA_FRAGMENT and anything else the caller put in the
            // intent, such as the EXTRA_SHOW_BACK flag added by newIntent.
            this.fragment.setArguments(extras);
            replaceFragment(this.fragment);
        }
    }

    /**
     * Defers entirely to the base class. Neither the request code nor the result is examined here,
     * so any result handling for a screen has to happen elsewhere.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the launch intent for a given code. The code is not checked: an unknown value still
     * produces a valid intent, and onCreate then finishes at once. Example: newIntent(context,
     * FRAGMENT_260) opens SearchFragment with the keyboard forced visible.
     */
    public static Intent newIntent(Context context, int fragmentEx) {
        Intent intent = new Intent(context, AgentActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentEx);
        // This helper always sets the flag to true. onCreate does not read it; the flag reaches
        // the fragment only as part of the arguments bundle.
        intent.putExtra("EXTRA_SHOW_BACK", true);
        return intent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null test comes first, so a key press when no fragment exists goes straight to the
        // base class. When the fragment returns true, the event is consumed and the base class
        // never sees it; for the back key, this skips its default handling.
        if (this.fragment != null && this.fragment.onKeyEvent(keyCode, event)) {
            return true;
        }
        // Reached when there is no fragment or the fragment returned false.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The base class is notified first, then the fragment.
        super.onWindowFocusChanged(hasFocus);
        if (this.fragment != null) {
            // Window focus is reported to the fragment as a visibility change: true when the
            // window gains focus, false when it loses it, for instance while a dialog sits over
            // it. Nothing is forwarded when no fragment was built.
            this.fragment.onVisibilityChanged(hasFocus);
        }
    }
}
