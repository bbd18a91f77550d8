/*
 * Groups int ids into public static final arrays, each kept in strictly ascending order, along
 * with small int constants from 0 up to 0x1b (27). The class has no methods, and nothing inside it
 * reads these values. Many ids recur in several arrays, so changing one value can mean editing
 * more than one array. Many of the small constants share values, so a value alone cannot show
 * which name produced it.
 */
package app.resources;

@SuppressWarnings("unused")
public final class StyleableIds {

    /**
     * 29 ids in ascending order, as in every array here. Five of styleableSpacing's six ids and
     * ten of styleableDivider's ids also appear here.
     */
    public static final int[] styleableAttrs = new int[] {
        2130968628,
        2130968629,
        2130968630,
        2130968741,
        2130968742,
        2130968743,
        2130968744,
        2130968745,
        2130968746,
        2130968760,
        2130968765,
        2130968766,
        2130968785,
        2130968829,
        2130968834,
        2130968839,
        2130968840,
        2130968842,
        2130968854,
        2130968864,
        2130968959,
        2130968972,
        2130968990,
        2130968994,
        2130968995,
        2130969044,
        2130969047,
        2130969117,
        2130969127
    };

    /**
     * attrA, attrB and attrC hold 1, 2 and 3. attrN0, attrO0 and attrP0 further down hold the same
     * three values.
     */
    public static final int attrA = 0x01;

    /**
     * attrA0 and attrA1 are equal at 0x0a (10). Each following 0/1 pair is also equal, rising by
     * one through attrF0 and attrF1 at 0x0f (15).
     */
    public static final int attrA0 = 0x0a;

    public static final int attrA1 = 0x0a;

    public static final int attrB = 0x02;

    public static final int attrB0 = 0x0b;

    public static final int attrB1 = 0x0b;

    public static final int attrC = 0x03;

    public static final int attrC0 = 0x0c;

    public static final int attrC1 = 0x0c;

    public static final int attrD0 = 0x0d;

    public static final int attrD1 = 0x0d;

    public static final int attrE0 = 0x0e;

    public static final int attrE1 = 0x0e;

    public static final int attrF0 = 0x0f;

    public static final int attrF1 = 0x0f;

    /**
     * attrG1 to attrL1 go on one apart, from 0x10 (16) to 0x15 (21).
     */
    public static final int attrG1 = 0x10;

    public static final int attrH1 = 0x11;

    public static final int attrI1 = 0x12;

    public static final int attrJ1 = 0x13;

    public static final int attrK1 = 0x14;

    public static final int attrL1 = 0x15;

    /**
     * The 0-suffixed names restart at 0 here (attrM0 to attrP0 hold 0 to 3), while attrM1 to
     * attrO1 go on from 0x16 (22) to 0x18 (24).
     */
    public static final int attrM0 = 0x00;

    public static final int attrM1 = 0x16;

    public static final int attrN0 = 0x01;

    public static final int attrN1 = 0x17;

    public static final int attrO0 = 0x02;

    public static final int attrO1 = 0x18;

    public static final int attrP0 = 0x03;

    /**
     * From attrQ to attrZ the plain names hold 0 to 9. Each 0-suffixed partner is four higher and
     * each 1-suffixed partner is one lower. For example, attrW is 6, attrW0 is 0x0a (10) and
     * attrW1 is 5.
     */
    public static final int attrQ = 0x00;

    public static final int attrQ0 = 0x04;

    public static final int attrR = 0x01;

    public static final int attrR0 = 0x05;

    public static final int attrR1 = 0x00;

    public static final int attrS = 0x02;

    public static final int attrS0 = 0x06;

    public static final int attrS1 = 0x01;

    public static final int attrT = 0x03;

    public static final int attrT0 = 0x07;

    public static final int attrT1 = 0x02;

    public static final int attrU = 0x04;

    public static final int attrU0 = 0x08;

    public static final int attrU1 = 0x03;

    public static final int attrV = 0x05;

    public static final int attrV0 = 0x09;

    public static final int attrV1 = 0x04;

    public static final int attrW = 0x06;

    public static final int attrW0 = 0x0a;

    public static final int attrW1 = 0x05;

    public static final int attrX = 0x07;

    public static final int attrX0 = 0x0b;

    public static final int attrX1 = 0x06;

    public static final int attrY = 0x08;

    public static final int attrY1 = 0x07;

    public static final int attrZ = 0x09;

    public static final int attrZ1 = 0x08;

    /**
     * attrA0Alt, attrB0Alt and attrC0Alt equal attrA0, attrB0 and attrC0. attrA2 is 9, and attrB2
     * and attrC2 are 0x0b and 0x0c.
     */
    public static final int attrA0Alt = 0x0a;

    public static final int attrA2 = 0x09;

    public static final int attrB0Alt = 0x0b;

    public static final int attrB2 = 0x0b;

    public static final int attrC0Alt = 0x0c;

    public static final int attrC2 = 0x0c;

    /**
     * attrD1Alt, attrE0Alt and attrF1Alt are all 0, unlike attrD1, attrE0 and attrF1 (13, 14 and
     * 15).
     */
    public static final int attrD1Alt = 0x00;

    public static final int attrD2 = 0x0d;

    public static final int attrE0Alt = 0x00;

    public static final int attrE2 = 0x0e;

    public static final int attrF1Alt = 0x00;

    public static final int attrF2 = 0x0f;

    public static final int attrG2 = 0x10;

    /**
     * attrH to attrM hold 0 to 5. Alongside them, the 2-suffixed names climb by one, from attrF2
     * at 0x0f up to attrR2 at 0x1b (27), the largest value in the class.
     */
    public static final int attrH = 0x00;

    public static final int attrH2 = 0x11;

    public static final int attrI = 0x01;

    public static final int attrI2 = 0x12;

    public static final int attrJ = 0x02;

    /**
     * attrJ0 and attrJ1Alt are both 0, and the K and L pairs below are both 1 and both 2.
     */
    public static final int attrJ0 = 0x00;

    public static final int attrJ1Alt = 0x00;

    public static final int attrJ2 = 0x13;

    public static final int attrK = 0x03;

    public static final int attrK0 = 0x01;

    public static final int attrK1Alt = 0x01;

    public static final int attrK2 = 0x14;

    public static final int attrL = 0x04;

    public static final int attrL0 = 0x02;

    public static final int attrL1Alt = 0x02;

    public static final int attrL2 = 0x15;

    public static final int attrM = 0x05;

    public static final int attrM2 = 0x16;

    public static final int attrN2 = 0x17;

    public static final int attrO2 = 0x18;

    /**
     * attrP is 0, while attrP0 above is 3.
     */
    public static final int attrP = 0x00;

    public static final int attrP2 = 0x19;

    /**
     * attrQ1 is 1, but attrQ0Alt and attrQ1Alt are both 0.
     */
    public static final int attrQ1 = 0x01;

    public static final int attrQ0Alt = 0x00;

    public static final int attrQ1Alt = 0x00;

    public static final int attrQ2 = 0x1a;

    /**
     * From attrR0Alt to attrZ1Alt, each Alt pair shares one value, counting 1 to 9. attrY0 joins
     * attrY1Alt at 8.
     */
    public static final int attrR0Alt = 0x01;

    public static final int attrR1Alt = 0x01;

    public static final int attrR2 = 0x1b;

    public static final int attrS0Alt = 0x02;

    public static final int attrS1Alt = 0x02;

    public static final int attrT0Alt = 0x03;

    public static final int attrT1Alt = 0x03;

    /**
     * attrT2, attrU2 and attrV2 restart at 0, 1 and 2, below attrA2's 9.
     */
    public static final int attrT2 = 0x00;

    public static final int attrU0Alt = 0x04;

    public static final int attrU1Alt = 0x04;

    public static final int attrU2 = 0x01;

    public static final int attrV0Alt = 0x05;

    public static final int attrV1Alt = 0x05;

    public static final int attrV2 = 0x02;

    public static final int attrW0Alt = 0x06;

    public static final int attrW1Alt = 0x06;

    public static final int attrX0Alt = 0x07;

    public static final int attrX1Alt = 0x07;

    public static final int attrY0 = 0x08;

    public static final int attrY1Alt = 0x08;

    /**
     * attrZ0 is 0, while attrZ0Alt is 9.
     */
    public static final int attrZ0 = 0x00;

    public static final int attrZ0Alt = 0x09;

    public static final int attrZ1Alt = 0x09;

    /**
     * A single id, also the first entry of styleableToolbar and styleableFocus.
     */
    public static final int[] styleableTitle = new int[] {
        16842931
    };

    /**
     * A single id, also the first entry of styleableSearch.
     */
    public static final int[] styleableColor = new int[] {
        16843071
    };

    /**
     * Every id here except 2130968718 also appears in styleableAttrs.
     */
    public static final int[] styleableSpacing = new int[] {
        2130968628,
        2130968629,
        2130968718,
        2130968829,
        2130969047,
        2130969127
    };

    /**
     * Two ids, neither repeated in another array.
     */
    public static final int[] styleableShape = new int[] {
        2130968791,
        2130968855
    };

    /**
     * Its first id also appears in styleableFilter and styleableSpinner.
     */
    public static final int[] styleableText = new int[] {
        16842994,
        2130968664,
        2130968665,
        2130968947,
        2130968948,
        2130968969,
        2130969020,
        2130969021
    };

    /**
     * Its first id also starts styleableGuide and styleableFooter. 2130968785 recurs in
     * styleableAttrs, styleableButton, styleableDrawer, styleableGuide and styleableOverride.
     */
    public static final int[] styleableIcon = new int[] {
        16842964,
        16843919,
        16844096,
        2130968785,
        2130968792,
        2130968940
    };

    /**
     * Four consecutive ids. The single id of styleableGroup directly precedes them.
     */
    public static final int[] styleableBorder = new int[] {
        2130969034,
        2130969035,
        2130969036,
        2130969037
    };

    /**
     * Two consecutive ids.
     */
    public static final int[] styleablePadding = new int[] {
        2130968938,
        2130968939
    };

    /**
     * With styleableMargin's last three ids, its last two form one consecutive run from 2130969112
     * to 2130969116.
     */
    public static final int[] styleableGravity = new int[] {
        16843033,
        2130969031,
        2130969115,
        2130969116
    };

    /**
     * Its first id also appears in styleableAnimator.
     */
    public static final int[] styleableMargin = new int[] {
        16843074,
        2130969112,
        2130969113,
        2130969114
    };

    /**
     * Seven ids. The first also starts styleableMenu, styleableSwitch and styleableTooltip.
     */
    public static final int[] styleableList = new int[] {
        16842804,
        16843117,
        16843118,
        16843119,
        16843120,
        16843666,
        16843667
    };

    /**
     * 21 ids. The last four also end styleableSheet, and 2130968823 also appears in
     * styleableCorner.
     */
    public static final int[] styleableMenu = new int[] {
        16842804,
        2130968623,
        2130968624,
        2130968625,
        2130968626,
        2130968627,
        2130968770,
        2130968771,
        2130968772,
        2130968773,
        2130968775,
        2130968776,
        2130968777,
        2130968778,
        2130968811,
        2130968814,
        2130968823,
        2130968873,
        2130968941,
        2130969079,
        2130969105
    };

    /**
     * 127 ids, the largest array. Its second long run jumps from 2130968588 to 2130968590;
     * 2130968589 is in styleableCollapse.
     */
    public static final int[] styleableTheme = new int[] {
        16842839,
        16842926,
        2130968576,
        2130968577,
        2130968578,
        2130968579,
        2130968580,
        2130968581,
        2130968582,
        2130968583,
        2130968584,
        2130968585,
        2130968586,
        2130968587,
        2130968588,
        2130968590,
        2130968591,
        2130968592,
        2130968593,
        2130968594,
        2130968595,
        2130968596,
        2130968597,
        2130968598,
        2130968599,
        2130968600,
        2130968601,
        2130968602,
        2130968603,
        2130968604,
        2130968605,
        2130968606,
        2130968607,
        2130968608,
        2130968611,
        2130968612,
        2130968613,
        2130968614,
        2130968615,
        2130968622,
        2130968643,
        2130968657,
        2130968658,
        2130968659,
        2130968660,
        2130968661,
        2130968667,
        2130968668,
        2130968686,
        2130968691,
        2130968724,
        2130968725,
        2130968726,
        2130968727,
        2130968728,
        2130968729,
        2130968730,
        2130968731,
        2130968732,
        2130968735,
        2130968753,
        2130968762,
        2130968763,
        2130968764,
        2130968767,
        2130968769,
        2130968780,
        2130968781,
        2130968782,
        2130968783,
        2130968784,
        2130968839,
        2130968853,
        2130968943,
        2130968944,
        2130968945,
        2130968946,
        2130968949,
        2130968950,
        2130968951,
        2130968952,
        2130968953,
        2130968954,
        2130968955,
        2130968956,
        2130968957,
        2130968981,
        2130968982,
        2130968983,
        2130968989,
        2130968991,
        2130968999,
        2130969000,
        2130969001,
        2130969002,
        2130969011,
        2130969012,
        2130969013,
        2130969014,
        2130969028,
        2130969029,
        2130969051,
        2130969090,
        2130969091,
        2130969092,
        2130969093,
        2130969095,
        2130969096,
        2130969097,
        2130969098,
        2130969101,
        2130969102,
        2130969129,
        2130969130,
        2130969131,
        2130969132,
        2130969147,
        2130969149,
        2130969150,
        2130969151,
        2130969152,
        2130969153,
        2130969154,
        2130969155,
        2130969156,
        2130969157,
        2130969158
    };

    /**
     * Six ids with a run of four. The first also appears in styleableDrawer, styleableTransition
     * and styleableFooter.
     */
    public static final int[] styleableCard = new int[] {
        2130968631,
        2130968800,
        2130968801,
        2130968802,
        2130968803,
        2130968835
    };

    /**
     * Ten ids. Five of them, including 2130968968, also appear in styleableGuide; the rest
     * interleave with Guide's own ids.
     */
    public static final int[] styleableButton = new int[] {
        2130968785,
        2130968858,
        2130968860,
        2130968862,
        2130968863,
        2130968867,
        2130968868,
        2130968869,
        2130968872,
        2130968968
    };

    /**
     * Four ids. The gap at 2130968639 is the single id of styleableKey.
     */
    public static final int[] styleableImage = new int[] {
        2130968637,
        2130968638,
        2130968640,
        2130968641
    };

    /**
     * A single id, found in no other array.
     */
    public static final int[] styleableDialog = new int[] {
        2130968616
    };

    /**
     * 13 ids: two small ones, then runs of six and five. The first is styleableColor's only id.
     */
    public static final int[] styleableSearch = new int[] {
        16843071,
        16843072,
        2130968678,
        2130968679,
        2130968680,
        2130968681,
        2130968682,
        2130968683,
        2130968747,
        2130968748,
        2130968749,
        2130968750,
        2130968751
    };

    /**
     * 34 ids. Some of them recur in styleableDrawer, styleableWidget, styleableGuide,
     * styleableFilter and styleableCollapse.
     */
    public static final int[] styleableSwitch = new int[] {
        16842804,
        16842923,
        16843039,
        16843087,
        16843237,
        2130968688,
        2130968689,
        2130968690,
        2130968692,
        2130968693,
        2130968694,
        2130968696,
        2130968697,
        2130968698,
        2130968699,
        2130968700,
        2130968701,
        2130968706,
        2130968707,
        2130968708,
        2130968711,
        2130968712,
        2130968713,
        2130968714,
        2130968715,
        2130968716,
        2130968717,
        2130968833,
        2130968843,
        2130968847,
        2130969004,
        2130969018,
        2130969103,
        2130969106
    };

    /**
     * Six ids: one single, a run of three, and a consecutive pair.
     */
    public static final int[] styleableSlider = new int[] {
        2130968687,
        2130968702,
        2130968703,
        2130968704,
        2130969022,
        2130969023
    };

    /**
     * 16 ids, including a run of seven from 2130968793. 2130969117 also appears in styleableAttrs
     * and styleableDivider.
     */
    public static final int[] styleableTab = new int[] {
        2130968721,
        2130968722,
        2130968752,
        2130968793,
        2130968794,
        2130968795,
        2130968796,
        2130968797,
        2130968798,
        2130968799,
        2130969006,
        2130969008,
        2130969039,
        2130969117,
        2130969118,
        2130969128
    };

    /**
     * Two consecutive ids, right after styleableToolbar's run of three.
     */
    public static final int[] styleableProgress = new int[] {
        2130968883,
        2130968884
    };

    /**
     * Three small ids followed by two larger ones.
     */
    public static final int[] styleableRating = new int[] {
        16843173,
        16843551,
        16844359,
        2130968617,
        2130968871
    };

    /**
     * Four ids, the last two consecutive.
     */
    public static final int[] styleableChip = new int[] {
        16843015,
        2130968662,
        2130968669,
        2130968670
    };

    /**
     * Two ids, found in no other array.
     */
    public static final int[] styleableBadge = new int[] {
        2130968870,
        2130969038
    };

    /**
     * Seven ids. The first is styleableTitle's only id.
     */
    public static final int[] styleableToolbar = new int[] {
        16842931,
        2130968880,
        2130968881,
        2130968882,
        2130968926,
        2130968935,
        2130968936
    };

    /**
     * Two consecutive ids, which are also the first two of styleableCoordinator.
     */
    public static final int[] styleableFab = new int[] {
        2130968646,
        2130968647
    };

    /**
     * Eight ids, none in a run longer than two.
     */
    public static final int[] styleableNav = new int[] {
        2130968620,
        2130968621,
        2130968633,
        2130968723,
        2130968774,
        2130968826,
        2130969027,
        2130969108
    };

    /**
     * 13 ids. Its first two are shared with styleableFooter and styleableTransition, and its last
     * three-but-one with styleableSwitch.
     */
    public static final int[] styleableDrawer = new int[] {
        2130968631,
        2130968632,
        2130968642,
        2130968785,
        2130968804,
        2130968805,
        2130968833,
        2130968841,
        2130968966,
        2130968993,
        2130969004,
        2130969018,
        2130969145
    };

    /**
     * A single id.
     */
    public static final int[] styleableRatio = new int[] {
        2130968636
    };

    /**
     * Two ids.
     */
    public static final int[] styleableStroke = new int[] {
        2130968865,
        2130968942
    };

    /**
     * Seven consecutive ids, from 2130968815 to 2130968821.
     */
    public static final int[] styleableFont = new int[] {
        2130968815,
        2130968816,
        2130968817,
        2130968818,
        2130968819,
        2130968820,
        2130968821
    };

    /**
     * Five small ids and then five larger ones. 2130968823 also appears in styleableMenu and
     * styleableSheet.
     */
    public static final int[] styleableCorner = new int[] {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130968813,
        2130968822,
        2130968823,
        2130968824,
        2130969137
    };

    /**
     * Three ids.
     */
    public static final int[] styleableOutline = new int[] {
        16843017,
        16843264,
        2130968825
    };

    /**
     * Nine ids. The first also starts styleableDivider, and the second also starts
     * styleableMotion.
     */
    public static final int[] styleableScroll = new int[] {
        16842927,
        16842948,
        16843046,
        16843047,
        16843048,
        2130968766,
        2130968768,
        2130968967,
        2130969017
    };

    /**
     * Four ids. The first matches styleableTitle.
     */
    public static final int[] styleableFocus = new int[] {
        16842931,
        16842996,
        16842997,
        16843137
    };

    /**
     * Two consecutive ids.
     */
    public static final int[] styleableInset = new int[] {
        16843436,
        16843437
    };

    /**
     * 16 ids. Its last two make up all of styleableLayoutParams.
     */
    public static final int[] styleableTransition = new int[] {
        16843191,
        16843192,
        16843193,
        16843194,
        2130968631,
        2130968632,
        2130968755,
        2130968842,
        2130968844,
        2130968845,
        2130968846,
        2130968848,
        2130968849,
        2130969004,
        2130969040,
        2130969041
    };

    /**
     * Exactly the last two ids of styleableTransition; a change to either must be made in both
     * arrays.
     */
    public static final int[] styleableLayoutParams = new int[] {
        2130969040,
        2130969041
    };

    /**
     * 32 ids, including ten consecutive ones from 2130969080. Its first two are styleableFab's,
     * and 2130969075 is the id missing from styleableColorScheme's run.
     */
    public static final int[] styleableCoordinator = new int[] {
        2130968646,
        2130968647,
        2130968695,
        2130968705,
        2130968709,
        2130968724,
        2130968725,
        2130968731,
        2130968732,
        2130968734,
        2130968784,
        2130968812,
        2130968962,
        2130968963,
        2130968973,
        2130969007,
        2130969024,
        2130969075,
        2130969080,
        2130969081,
        2130969082,
        2130969083,
        2130969084,
        2130969085,
        2130969086,
        2130969087,
        2130969088,
        2130969089,
        2130969094,
        2130969099,
        2130969100,
        2130969104
    };

    /**
     * Six ids. All but 16843232 also appear in styleableCollapse.
     */
    public static final int[] styleableFlow = new int[] {
        16842766,
        16842960,
        16843156,
        16843230,
        16843231,
        16843232
    };

    /**
     * 23 ids: thirteen small ones, then ten larger ones.
     */
    public static final int[] styleableCollapse = new int[] {
        16842754,
        16842766,
        16842960,
        16843014,
        16843156,
        16843230,
        16843231,
        16843233,
        16843234,
        16843235,
        16843236,
        16843237,
        16843375,
        2130968589,
        2130968609,
        2130968610,
        2130968618,
        2130968740,
        2130968848,
        2130968849,
        2130968975,
        2130969016,
        2130969133
    };

    /**
     * Nine ids, with six consecutive ones from 16843052.
     */
    public static final int[] styleableConstraint = new int[] {
        16842926,
        16843052,
        16843053,
        16843054,
        16843055,
        16843056,
        16843057,
        2130968992,
        2130969042
    };

    /**
     * Twelve ids. Five are shared with styleableButton, and the first with styleableIcon and
     * styleableFooter.
     */
    public static final int[] styleableGuide = new int[] {
        16842964,
        16842973,
        16843039,
        2130968785,
        2130968828,
        2130968858,
        2130968859,
        2130968861,
        2130968863,
        2130968866,
        2130968869,
        2130968968
    };

    /**
     * Three ids. The first also appears in styleableGrid, and the last directly precedes
     * styleableLayer's first.
     */
    public static final int[] styleableBarrier = new int[] {
        16843126,
        16843465,
        2130968976
    };

    /**
     * A single id, one below styleableBorder's run.
     */
    public static final int[] styleableGroup = new int[] {
        2130969033
    };

    /**
     * Two ids.
     */
    public static final int[] styleableLayer = new int[] {
        2130968977,
        2130968980
    };

    /**
     * Eleven ids, with a run of five from 2130968806.
     */
    public static final int[] styleableMotion = new int[] {
        16842948,
        16842993,
        2130968806,
        2130968807,
        2130968808,
        2130968809,
        2130968810,
        2130968879,
        2130969003,
        2130969026,
        2130969032
    };

    /**
     * A single id.
     */
    public static final int[] styleableState = new int[] {
        2130968856
    };

    /**
     * A single id, which fills the gap in styleableImage.
     */
    public static final int[] styleableKey = new int[] {
        2130968639
    };

    /**
     * 17 ids. The first also starts styleableHeader.
     */
    public static final int[] styleableWidget = new int[] {
        16842970,
        16843039,
        16843296,
        16843364,
        2130968711,
        2130968736,
        2130968761,
        2130968827,
        2130968850,
        2130968878,
        2130968996,
        2130968997,
        2130969009,
        2130969010,
        2130969043,
        2130969048,
        2130969148
    };

    /**
     * Two consecutive ids. The first also appears in styleableCoordinator.
     */
    public static final int[] styleableVariant = new int[] {
        2130969024,
        2130969025
    };

    /**
     * Three ids, each also found in other arrays.
     */
    public static final int[] styleableOverride = new int[] {
        16843039,
        2130968785,
        2130968964
    };

    /**
     * Five ids. The last also appears in styleableAttrs and styleableDivider.
     */
    public static final int[] styleableGrid = new int[] {
        16842930,
        16843126,
        16843131,
        16843362,
        2130968990
    };

    /**
     * 14 ids, ending in two runs of three.
     */
    public static final int[] styleableAnimator = new int[] {
        16843044,
        16843045,
        16843074,
        2130969019,
        2130969030,
        2130969049,
        2130969050,
        2130969052,
        2130969109,
        2130969110,
        2130969111,
        2130969134,
        2130969135,
        2130969136
    };

    /**
     * Three ids, each also found in at least one other array.
     */
    public static final int[] styleableFilter = new int[] {
        16842754,
        16842994,
        16843087
    };

    /**
     * 25 ids: a run of 22, then a run of three after skipping 2130969075.
     */
    public static final int[] styleableColorScheme = new int[] {
        2130969053,
        2130969054,
        2130969055,
        2130969056,
        2130969057,
        2130969058,
        2130969059,
        2130969060,
        2130969061,
        2130969062,
        2130969063,
        2130969064,
        2130969065,
        2130969066,
        2130969067,
        2130969068,
        2130969069,
        2130969070,
        2130969071,
        2130969072,
        2130969073,
        2130969074,
        2130969076,
        2130969077,
        2130969078
    };

    /**
     * 16 ids: twelve small ones, then four that also end styleableMenu.
     */
    public static final int[] styleableSheet = new int[] {
        16842901,
        16842902,
        16842903,
        16842904,
        16842906,
        16842907,
        16843105,
        16843106,
        16843107,
        16843108,
        16843692,
        16844165,
        2130968814,
        2130968823,
        2130969079,
        2130969105
    };

    /**
     * 28 ids, including nine consecutive ones from 2130968648.
     */
    public static final int[] styleablePreference = new int[] {
        16842906,
        16843088,
        2130968648,
        2130968649,
        2130968650,
        2130968651,
        2130968652,
        2130968653,
        2130968654,
        2130968655,
        2130968656,
        2130968756,
        2130968757,
        2130968758,
        2130968759,
        2130968789,
        2130968790,
        2130968830,
        2130968831,
        2130968832,
        2130968836,
        2130968837,
        2130968838,
        2130968984,
        2130968985,
        2130968986,
        2130968987,
        2130968988
    };

    /**
     * Three ids. The first matches the first of styleableList.
     */
    public static final int[] styleableTooltip = new int[] {
        16842804,
        2130968787,
        2130968788
    };

    /**
     * 30 ids, ending in a run of eight from 2130969119.
     */
    public static final int[] styleableDivider = new int[] {
        16842927,
        16843072,
        2130968663,
        2130968719,
        2130968720,
        2130968741,
        2130968742,
        2130968743,
        2130968744,
        2130968745,
        2130968746,
        2130968959,
        2130968960,
        2130968965,
        2130968968,
        2130968970,
        2130968971,
        2130968990,
        2130969044,
        2130969045,
        2130969046,
        2130969117,
        2130969119,
        2130969120,
        2130969121,
        2130969122,
        2130969123,
        2130969124,
        2130969125,
        2130969126
    };

    /**
     * Five ids.
     */
    public static final int[] styleableHeader = new int[] {
        16842752,
        16842970,
        2130968978,
        2130968979,
        2130969107
    };

    /**
     * Three ids, shared with styleableIcon, styleableDrawer and styleableTransition.
     */
    public static final int[] styleableFooter = new int[] {
        16842964,
        2130968631,
        2130968632
    };

    /**
     * Three ids. The last two are consecutive.
     */
    public static final int[] styleableSpinner = new int[] {
        16842960,
        16842994,
        16842995
    };
}
