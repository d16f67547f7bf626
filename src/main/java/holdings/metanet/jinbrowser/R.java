package holdings.metanet.jinbrowser;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int jin_cream               = 0x7f050063;
        public static int jin_gold                = 0x7f050064;
        public static int jin_gold_dim            = 0x7f050065;
        public static int jin_lacquer             = 0x7f050066;
        public static int jin_red                 = 0x7f050067;
        public static int jin_surface             = 0x7f050068;
        public static int jin_surface_hi          = 0x7f050069;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_jin                  = 0x7f07008f;
        public static int ic_nav_home             = 0x7f070099;
        public static int ic_nav_menu             = 0x7f07009b;
        public static int ic_nav_layers           = 0x7f07009a;
        public static int ic_nav_school           = 0x7f07009c;
        public static int ic_nav_social           = 0x7f07009d;
        public static int ic_nav_capsa            = 0x7f070098;
        public static int ic_nav_tabs             = 0x7f07009e;
        public static int ic_scan                 = 0x7f0700b9;
        public static int ic_refresh              = 0x7f0700b8;
        public static int ic_pack_jade_gold       = 0x7f0700a8;
        public static int ic_pack_mono_ink        = 0x7f0700ab;
        public static int ic_pack_mycelium        = 0x7f0700ad;
        public static int ic_pack_chrome_flux     = 0x7f0700a2;
        public static int ic_pack_abyss           = 0x7f07009f;
        public static int ic_pack_neon_circuit    = 0x7f0700ae;
        public static int ic_pack_ember           = 0x7f0700a4;
        public static int ic_pack_orbital         = 0x7f0700b0;
        public static int ic_pack_hologram        = 0x7f0700a6;
        public static int ic_pack_old_growth      = 0x7f0700af;
        public static int ic_pack_sawmill         = 0x7f0700b2;
        public static int ic_pack_birch           = 0x7f0700a0;
        public static int ic_pack_moss            = 0x7f0700ac;
        public static int ic_pack_fern            = 0x7f0700a5;
        public static int ic_pack_canopy          = 0x7f0700a1;
        public static int ic_pack_shu_virtue      = 0x7f0700b3;
        public static int ic_pack_wei_iron        = 0x7f0700b6;
        public static int ic_pack_wu_tide         = 0x7f0700b7;
        public static int ic_pack_jin_dynasty     = 0x7f0700a9;
        public static int ic_pack_midnight_brass  = 0x7f0700aa;
        public static int ic_pack_ink_wash        = 0x7f0700a7;
        public static int ic_pack_vector_grid     = 0x7f0700b5;
        public static int ic_pack_desert_dune     = 0x7f0700a3;
        public static int ic_pack_riverstone      = 0x7f0700b1;
        public static int ic_pack_solar_dawn      = 0x7f0700b4;
    }

    public static final class style {
        private style() {}
        public static int Theme_Jin               = 0x7f100227;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules                    = 0x7f120000;
        public static int data_extraction_rules           = 0x7f120001;
        public static int filepaths                       = 0x7f120002;
    }
}
