/*
 * Holds a public static array of three long hexadecimal strings and a public static boolean flag
 * that starts false. The class has no methods and reads neither field itself.
 */
package com.beldevio.android.appexe.utils;

public class EncodedBlobs {

    /**
     * Each entry is one constant string joined from literal pieces at compile time, so the array
     * has exactly three elements.
     */
    public static final String[] encodedBlobs = {

            "a48bb893b0eda033c81cfc58fae52d3c9da6d62724fd3f37632cf" +
                    "6a672c4db68696fd01df9858556fbecdc80c77d4f20b0b9b9382" +
                    "c508b286322770482d9560ccff337b84e50f7996cb943cae5bcc" +
                    "f6012e3af7b053b0b419c0491fe180c22b1821ecc3bffc19a2fa" +
                    "988a026b764840e691c27df8b09e4f54f5232228b96839de03c5" +
                    "46ceb3b8616a8f60e9f6588905abe52f9fcc806d045cf6301501" +
                    "baaa926754c63a33076e539f224174d02403753bdefb17d2821f" +
                    "91b328cb4528d6aeae91005daa4811a577b69d332f6cbae733d0" +
                    "733cdc28185f68d5f10c2419dbbb5e7e599c3e9ac75b6353c28d" +
                    "145f920324b7f1a11f489394a88fb350306be7901a1",

            "a7899b9ecf9696cb309552fac64226ce39553560bc8c7fcb032c" +
                    "79e29555af727cafbedb474712103e2b7320db50c3044eec13af" +
                    "90c387ff9cfc770b70d4a9dcebee62e71f278e23822420e907e1" +
                    "05d180654c9bd4fb5f1248081b46b323b6e6cdfc1376e9bf57fe" +
                    "1d733b123547de678435129326cb80256872d99bc8d93bf6e843" +
                    "96ecbbf0140c4945cf73d57a1543cebc683e577e86aad4c9c258" +
                    "37bbc8e9956192bc27ff1514e041271e19632c693629d3eac453" +
                    "b3f116a660b2428f1437b37e4484553e0b011fad4aaf211668df" +
                    "fa3b9b4717b673c8a2e6d1aaacb8561125e336214a40be672359" +
                    "da6b0c0afb769bae5b6f7e7be9970c53796c5615a651",

            "d43cd51be144ad0b66a287bdf131d21af8207f152f3dab34170f42" +
                    "26f035be1f5d76cec40c504934808f6a6f3a91aab80d2721954d" +
                    "ea46f300fe9e9bd128e82219f946753074b2a3bec7fc0163cbd4" +
                    "22c3ce97494fc2a041581bfb9372a53870332324264b49b1b50a" +
                    "7618676e82a4f32e9860b94097ad8b8a965960c51f42cb40c906" +
                    "511b236b08330486937cdb1f83087315632fe6f2f6407fbfc927" +
                    "96b6f68854a60e92b40d6372f6159beec6647f29c3259984c6a4" +
                    "247ad231ca473135cfbccf108eb72beb01cf32de73f5b3276f34" +
                    "d6afc1c1f00034a352cceb021ed4d8a7a131087ca6dda47eb665" +
                    "93652de6921b2d1d06048b1dfc9acb4202b8a6f8ef"

    };


    /**
     * Public and mutable, so any class can change it; it starts false.
     */
    public static boolean enabled = false;

}
