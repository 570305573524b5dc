package it.sellatec.pkcs11;

import java.io.IOException;

/**
 * PKCS#11 mechanism types and their meaning to the programmer.
 * <P>
 * For those mechanism types
 * for which there is no parameter currently defined, the
 * parameter class will be <TT>null</TT>.
 * For those mechanism types for which, according to the standard,
 * there is a parameter but which have not yet been implemented,
 * calling <TT>paramClass()</TT> will result in an
 * <TT>IOException</TT> being thrown.
 *
 * <H3>Parameter Classes Table</H3>
 * <P>
 *  * <TABLE BORDER RULES=ALL CELLPADDING=3>
 *  * <TR> <TH> mechnism type     <TH> parameter type
 *  * <TR> <TD> <TT>RSA_PKCS_KEY_PAIR_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RSA_PKCS</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RSA_9796</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RSA_X_509</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD2_RSA_PKCS</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD5_RSA_PKCS</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SHA1_RSA_PKCS</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DSA_KEY_PAIR_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DSA</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DSA_SHA1</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DH_PKCS_KEY_PAIR_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DH_PKCS_DERIVE</TT> <TD> <TT>BigInteger</TT>
 *  * <TR> <TD> <TT>RC2_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RC2_ECB</TT> <TD> <TT>PKCS11MechPar_RC2</TT>
 *  * <TR> <TD> <TT>RC2_CBC</TT> <TD> <TT>PKCS11MechPar_RC2_CBC</TT>
 *  * <TR> <TD> <TT>RC2_MAC</TT> <TD> <TT>PKCS11MechPar_RC2</TT>
 *  * <TR> <TD> <TT>RC2_MAC_GENERAL</TT> <TD> <TT>PKCS11MechPar_RC2_GENMAC</TT>
 *  * <TR> <TD> <TT>RC2_CBC_PAD</TT> <TD> <TT>PKCS11MechPar_RC2_CBC</TT>
 *  * <TR> <TD> <TT>RC4_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RC4</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>DES_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>DES_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>DES2_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES3_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES3_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES3_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>DES3_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>DES3_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>DES3_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CDMF_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CDMF_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CDMF_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CDMF_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CDMF_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>CDMF_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>MD2</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD2_HMAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD2_HMAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>MD5</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD5_HMAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD5_HMAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>SHA_1</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SHA_1_HMAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SHA_1_HMAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>CAST_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CAST_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>CAST_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CAST3_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST3_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST3_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CAST3_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST3_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>CAST3_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CAST5_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST5_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST5_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>CAST5_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CAST5_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>CAST5_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>RC5_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>RC5_ECB</TT> <TD> <TT>PKCS11MechPar_RC5</TT>
 *  * <TR> <TD> <TT>RC5_CBC</TT> <TD> <TT>PKCS11MechPar_RC5_CBC</TT>
 *  * <TR> <TD> <TT>RC5_MAC</TT> <TD> <TT>PKCS11MechPar_RC5</TT>
 *  * <TR> <TD> <TT>RC5_MAC_GENERAL</TT> <TD> <TT>PKCS11MechPar_RC5_GENMAC</TT>
 *  * <TR> <TD> <TT>RC5_CBC_PAD</TT> <TD> <TT>PKCS11MechPar_RC5_CBC</TT>
 *  * <TR> <TD> <TT>IDEA_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>IDEA_ECB</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>IDEA_CBC</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>IDEA_MAC</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>IDEA_MAC_GENERAL</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>IDEA_CBC_PAD</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>GENERIC_SECRET_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>CONCATENATE_BASE_AND_KEY</TT> <TD> <TT>PKCS11Object</TT>
 *  * <TR> <TD> <TT>CONCATENATE_BASE_AND_DATA</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>CONCATENATE_DATA_AND_BASE</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>XOR_BASE_AND_DATA</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>EXTRACT_KEY_FROM_KEY</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>SSL3_PRE_MASTER_KEY_GEN</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>SSL3_MASTER_KEY_DERIVE</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>SSL3_KEY_AND_MAC_DERIVE</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>SSL3_MD5_MAC</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>SSL3_SHA1_MAC</TT> <TD> <TT>Integer</TT>
 *  * <TR> <TD> <TT>MD5_KEY_DERIVATION</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MD2_KEY_DERIVATION</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SHA1_KEY_DERIVATION</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>PBE_MD2_DES_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_MD5_DES_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_MD5_CAST_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_MD5_CAST3_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_MD5_CAST5_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_CAST5_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_RC4_128</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_RC4_40</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_DES3_EDE_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_DES2_EDE_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_RC2_128_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBE_SHA1_RC2_40_CBC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>PBA_SHA1_WITH_SHA1_HMAC</TT> <TD> <TT>PKCS11MechPar_PBE</TT>
 *  * <TR> <TD> <TT>KEY_WRAP_LYNKS</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>KEY_WRAP_SET_OAEP</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>SKIPJACK_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SKIPJACK_ECB64</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_CBC64</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_OFB64</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_CFB64</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_CFB32</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_CFB16</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_CFB8</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>SKIPJACK_WRAP</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>SKIPJACK_PRIVATE_WRAP</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>SKIPJACK_RELAYX</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>KEA_KEY_PAIR_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>KEA_KEY_DERIVE</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>FORTEZZA_TIMESTAMP</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>BATON_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>BATON_ECB128</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>BATON_ECB96</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>BATON_CBC128</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>BATON_COUNTER</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>BATON_SHUFFLE</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>BATON_WRAP</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>ECDSA_KEY_PAIR_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>ECDSA</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>ECDSA_SHA1</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>MAYFLY_KEY_PAIR_GEN</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>MAYFLY_KEY_DERIVE</TT> <TD> <I>not yet defined</I>
 *  * <TR> <TD> <TT>JUNIPER_KEY_GEN</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>JUNIPER_ECB128</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>JUNIPER_CBC128</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>JUNIPER_COUNTER</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>JUNIPER_SHUFFLE</TT> <TD> <TT>byte[]</TT>
 *  * <TR> <TD> <TT>JUNIPER_WRAP</TT> <TD> <TT>null</TT>
 *  * <TR> <TD> <TT>FASTHASH</TT> <TD> <TT>null</TT>
 *  * </TABLE> <P>
 */
public abstract class PKCS11Mechanism {

    // mechanism types
    public static final int
        RSA_PKCS_KEY_PAIR_GEN     = 0x00000000,
        RSA_PKCS                  = 0x00000001,
        RSA_9796                  = 0x00000002,
        RSA_X_509                 = 0x00000003,
        MD2_RSA_PKCS              = 0x00000004,
        MD5_RSA_PKCS              = 0x00000005,
        SHA1_RSA_PKCS             = 0x00000006,
        DSA_KEY_PAIR_GEN          = 0x00000010,
        DSA                       = 0x00000011,
        DSA_SHA1                  = 0x00000012,
        DH_PKCS_KEY_PAIR_GEN      = 0x00000020,
        DH_PKCS_DERIVE            = 0x00000021,
        RC2_KEY_GEN               = 0x00000100,
        RC2_ECB                   = 0x00000101,
        RC2_CBC                   = 0x00000102,
        RC2_MAC                   = 0x00000103,
        RC2_MAC_GENERAL           = 0x00000104,
        RC2_CBC_PAD               = 0x00000105,
        RC4_KEY_GEN               = 0x00000110,
        RC4                       = 0x00000111,
        DES_KEY_GEN               = 0x00000120,
        DES_ECB                   = 0x00000121,
        DES_CBC                   = 0x00000122,
        DES_MAC                   = 0x00000123,
        DES_MAC_GENERAL           = 0x00000124,
        DES_CBC_PAD               = 0x00000125,
        DES2_KEY_GEN              = 0x00000130,
        DES3_KEY_GEN              = 0x00000131,
        DES3_ECB                  = 0x00000132,
        DES3_CBC                  = 0x00000133,
        DES3_MAC                  = 0x00000134,
        DES3_MAC_GENERAL          = 0x00000135,
        DES3_CBC_PAD              = 0x00000136,
        CDMF_KEY_GEN              = 0x00000140,
        CDMF_ECB                  = 0x00000141,
        CDMF_CBC                  = 0x00000142,
        CDMF_MAC                  = 0x00000143,
        CDMF_MAC_GENERAL          = 0x00000144,
        CDMF_CBC_PAD              = 0x00000145,
        MD2                       = 0x00000200,
        MD2_HMAC                  = 0x00000201,
        MD2_HMAC_GENERAL          = 0x00000202,
        MD5                       = 0x00000210,
        MD5_HMAC                  = 0x00000211,
        MD5_HMAC_GENERAL          = 0x00000212,
        SHA_1                     = 0x00000220,
        SHA_1_HMAC                = 0x00000221,
        SHA_1_HMAC_GENERAL        = 0x00000222,
        CAST_KEY_GEN              = 0x00000300,
        CAST_ECB                  = 0x00000301,
        CAST_CBC                  = 0x00000302,
        CAST_MAC                  = 0x00000303,
        CAST_MAC_GENERAL          = 0x00000304,
        CAST_CBC_PAD              = 0x00000305,
        CAST3_KEY_GEN             = 0x00000310,
        CAST3_ECB                 = 0x00000311,
        CAST3_CBC                 = 0x00000312,
        CAST3_MAC                 = 0x00000313,
        CAST3_MAC_GENERAL         = 0x00000314,
        CAST3_CBC_PAD             = 0x00000315,
        CAST5_KEY_GEN             = 0x00000320,
        CAST128_KEY_GEN           = 0x00000320,
        CAST5_ECB                 = 0x00000321,
        CAST128_ECB               = 0x00000321,
        CAST5_CBC                 = 0x00000322,
        CAST128_CBC               = 0x00000322,
        CAST5_MAC                 = 0x00000323,
        CAST128_MAC               = 0x00000323,
        CAST5_MAC_GENERAL         = 0x00000324,
        CAST128_MAC_GENERAL       = 0x00000324,
        CAST5_CBC_PAD             = 0x00000325,
        CAST128_CBC_PAD           = 0x00000325,
        RC5_KEY_GEN               = 0x00000330,
        RC5_ECB                   = 0x00000331,
        RC5_CBC                   = 0x00000332,
        RC5_MAC                   = 0x00000333,
        RC5_MAC_GENERAL           = 0x00000334,
        RC5_CBC_PAD               = 0x00000335,
        IDEA_KEY_GEN              = 0x00000340,
        IDEA_ECB                  = 0x00000341,
        IDEA_CBC                  = 0x00000342,
        IDEA_MAC                  = 0x00000343,
        IDEA_MAC_GENERAL          = 0x00000344,
        IDEA_CBC_PAD              = 0x00000345,
        GENERIC_SECRET_KEY_GEN    = 0x00000350,
        CONCATENATE_BASE_AND_KEY  = 0x00000360,
        CONCATENATE_BASE_AND_DATA = 0x00000362,
        CONCATENATE_DATA_AND_BASE = 0x00000363,
        XOR_BASE_AND_DATA         = 0x00000364,
        EXTRACT_KEY_FROM_KEY      = 0x00000365,
        SSL3_PRE_MASTER_KEY_GEN   = 0x00000370,
        SSL3_MASTER_KEY_DERIVE    = 0x00000371,
        SSL3_KEY_AND_MAC_DERIVE   = 0x00000372,
        SSL3_MD5_MAC              = 0x00000380,
        SSL3_SHA1_MAC             = 0x00000381,
        MD5_KEY_DERIVATION        = 0x00000390,
        MD2_KEY_DERIVATION        = 0x00000391,
        SHA1_KEY_DERIVATION       = 0x00000392,
        PBE_MD2_DES_CBC           = 0x000003a0,
        PBE_MD5_DES_CBC           = 0x000003a1,
        PBE_MD5_CAST_CBC          = 0x000003a2,
        PBE_MD5_CAST3_CBC         = 0x000003a3,
        PBE_MD5_CAST5_CBC         = 0x000003a4,
        PBE_MD5_CAST128_CBC       = 0x000003a4,
        PBE_SHA1_CAST5_CBC        = 0x000003a5,
        PBE_SHA1_CAST128_CBC      = 0x000003a5,
        PBE_SHA1_RC4_128          = 0x000003a6,
        PBE_SHA1_RC4_40           = 0x000003a7,
        PBE_SHA1_DES3_EDE_CBC     = 0x000003a8,
        PBE_SHA1_DES2_EDE_CBC     = 0x000003a9,
        PBE_SHA1_RC2_128_CBC      = 0x000003aa,
        PBE_SHA1_RC2_40_CBC       = 0x000003ab,
        PBA_SHA1_WITH_SHA1_HMAC   = 0x000003c0,
        KEY_WRAP_LYNKS            = 0x00000400,
        KEY_WRAP_SET_OAEP         = 0x00000401,
        SKIPJACK_KEY_GEN          = 0x00001000,
        SKIPJACK_ECB64            = 0x00001001,
        SKIPJACK_CBC64            = 0x00001002,
        SKIPJACK_OFB64            = 0x00001003,
        SKIPJACK_CFB64            = 0x00001004,
        SKIPJACK_CFB32            = 0x00001005,
        SKIPJACK_CFB16            = 0x00001006,
        SKIPJACK_CFB8             = 0x00001007,
        SKIPJACK_WRAP             = 0x00001008,
        SKIPJACK_PRIVATE_WRAP     = 0x00001009,
        SKIPJACK_RELAYX           = 0x0000100a,
        KEA_KEY_PAIR_GEN          = 0x00001010,
        KEA_KEY_DERIVE            = 0x00001011,
        FORTEZZA_TIMESTAMP        = 0x00001020,
        BATON_KEY_GEN             = 0x00001030,
        BATON_ECB128              = 0x00001031,
        BATON_ECB96               = 0x00001032,
        BATON_CBC128              = 0x00001033,
        BATON_COUNTER             = 0x00001034,
        BATON_SHUFFLE             = 0x00001035,
        BATON_WRAP                = 0x00001036,
        ECDSA_KEY_PAIR_GEN        = 0x00001040,
        EC_KEY_PAIR_GEN           = 0x00001040,
        ECDSA                     = 0x00001041,
        ECDSA_SHA1                = 0x00001042,
        MAYFLY_KEY_PAIR_GEN       = 0x00001050,
        MAYFLY_KEY_DERIVE         = 0x00001051,
        JUNIPER_KEY_GEN           = 0x00001060,
        JUNIPER_ECB128            = 0x00001061,
        JUNIPER_CBC128            = 0x00001062,
        JUNIPER_COUNTER           = 0x00001063,
        JUNIPER_SHUFFLE           = 0x00001064,
        JUNIPER_WRAP              = 0x00001065,
        FASTHASH                  = 0x00001070,
        VENDOR_DEFINED            = -2147483648;

    /**
     * Every code that typeToString and docuTable can name. It runs index-for-index with typeNames,
     * so an entry added, removed or moved here needs the same change there. The CAST128_*,
     * PBE_*_CAST128_CBC and EC_KEY_PAIR_GEN aliases are left out because each shares its value
     * with an entry already listed. VENDOR_DEFINED is also absent, so it falls through to the hex
     * form in typeToString.
     */
    private static final int [] typeCodes = {
        RSA_PKCS_KEY_PAIR_GEN,
        RSA_PKCS,
        RSA_9796,
        RSA_X_509,
        MD2_RSA_PKCS,
        MD5_RSA_PKCS,
        SHA1_RSA_PKCS,
        DSA_KEY_PAIR_GEN,
        DSA,
        DSA_SHA1,
        DH_PKCS_KEY_PAIR_GEN,
        DH_PKCS_DERIVE,
        RC2_KEY_GEN,
        RC2_ECB,
        RC2_CBC,
        RC2_MAC,
        RC2_MAC_GENERAL,
        RC2_CBC_PAD,
        RC4_KEY_GEN,
        RC4,
        DES_KEY_GEN,
        DES_ECB,
        DES_CBC,
        DES_MAC,
        DES_MAC_GENERAL,
        DES_CBC_PAD,
        DES2_KEY_GEN,
        DES3_KEY_GEN,
        DES3_ECB,
        DES3_CBC,
        DES3_MAC,
        DES3_MAC_GENERAL,
        DES3_CBC_PAD,
        CDMF_KEY_GEN,
        CDMF_ECB,
        CDMF_CBC,
        CDMF_MAC,
        CDMF_MAC_GENERAL,
        CDMF_CBC_PAD,
        MD2,
        MD2_HMAC,
        MD2_HMAC_GENERAL,
        MD5,
        MD5_HMAC,
        MD5_HMAC_GENERAL,
        SHA_1,
        SHA_1_HMAC,
        SHA_1_HMAC_GENERAL,
        CAST_KEY_GEN,
        CAST_ECB,
        CAST_CBC,
        CAST_MAC,
        CAST_MAC_GENERAL,
        CAST_CBC_PAD,
        CAST3_KEY_GEN,
        CAST3_ECB,
        CAST3_CBC,
        CAST3_MAC,
        CAST3_MAC_GENERAL,
        CAST3_CBC_PAD,
        CAST5_KEY_GEN,
        CAST5_ECB,
        CAST5_CBC,
        CAST5_MAC,
        CAST5_MAC_GENERAL,
        CAST5_CBC_PAD,
        RC5_KEY_GEN,
        RC5_ECB,
        RC5_CBC,
        RC5_MAC,
        RC5_MAC_GENERAL,
        RC5_CBC_PAD,
        IDEA_KEY_GEN,
        IDEA_ECB,
        IDEA_CBC,
        IDEA_MAC,
        IDEA_MAC_GENERAL,
        IDEA_CBC_PAD,
        GENERIC_SECRET_KEY_GEN,
        CONCATENATE_BASE_AND_KEY,
        CONCATENATE_BASE_AND_DATA,
        CONCATENATE_DATA_AND_BASE,
        XOR_BASE_AND_DATA,
        EXTRACT_KEY_FROM_KEY,
        SSL3_PRE_MASTER_KEY_GEN,
        SSL3_MASTER_KEY_DERIVE,
        SSL3_KEY_AND_MAC_DERIVE,
        SSL3_MD5_MAC,
        SSL3_SHA1_MAC,
        MD5_KEY_DERIVATION,
        MD2_KEY_DERIVATION,
        SHA1_KEY_DERIVATION,
        PBE_MD2_DES_CBC,
        PBE_MD5_DES_CBC,
        PBE_MD5_CAST_CBC,
        PBE_MD5_CAST3_CBC,
        PBE_MD5_CAST5_CBC,
        PBE_SHA1_CAST5_CBC,
        PBE_SHA1_RC4_128,
        PBE_SHA1_RC4_40,
        PBE_SHA1_DES3_EDE_CBC,
        PBE_SHA1_DES2_EDE_CBC,
        PBE_SHA1_RC2_128_CBC,
        PBE_SHA1_RC2_40_CBC,
        PBA_SHA1_WITH_SHA1_HMAC,
        KEY_WRAP_LYNKS,
        KEY_WRAP_SET_OAEP,
        SKIPJACK_KEY_GEN,
        SKIPJACK_ECB64,
        SKIPJACK_CBC64,
        SKIPJACK_OFB64,
        SKIPJACK_CFB64,
        SKIPJACK_CFB32,
        SKIPJACK_CFB16,
        SKIPJACK_CFB8,
        SKIPJACK_WRAP,
        SKIPJACK_PRIVATE_WRAP,
        SKIPJACK_RELAYX,
        KEA_KEY_PAIR_GEN,
        KEA_KEY_DERIVE,
        FORTEZZA_TIMESTAMP,
        BATON_KEY_GEN,
        BATON_ECB128,
        BATON_ECB96,
        BATON_CBC128,
        BATON_COUNTER,
        BATON_SHUFFLE,
        BATON_WRAP,
        ECDSA_KEY_PAIR_GEN,
        ECDSA,
        ECDSA_SHA1,
        MAYFLY_KEY_PAIR_GEN,
        MAYFLY_KEY_DERIVE,
        JUNIPER_KEY_GEN,
        JUNIPER_ECB128,
        JUNIPER_CBC128,
        JUNIPER_COUNTER,
        JUNIPER_SHUFFLE,
        JUNIPER_WRAP,
        FASTHASH
    };

    /**
     * Names paired by index with typeCodes; both arrays must keep the same length and order. If
     * this array is shorter, typeToString or docuTable throws ArrayIndexOutOfBoundsException. If
     * the order drifts, codes get the wrong names without any error.
     */
    private static final String [] typeNames = {
        "RSA_PKCS_KEY_PAIR_GEN",
        "RSA_PKCS",
        "RSA_9796",
        "RSA_X_509",
        "MD2_RSA_PKCS",
        "MD5_RSA_PKCS",
        "SHA1_RSA_PKCS",
        "DSA_KEY_PAIR_GEN",
        "DSA",
        "DSA_SHA1",
        "DH_PKCS_KEY_PAIR_GEN",
        "DH_PKCS_DERIVE",
        "RC2_KEY_GEN",
        "RC2_ECB",
        "RC2_CBC",
        "RC2_MAC",
        "RC2_MAC_GENERAL",
        "RC2_CBC_PAD",
        "RC4_KEY_GEN",
        "RC4",
        "DES_KEY_GEN",
        "DES_ECB",
        "DES_CBC",
        "DES_MAC",
        "DES_MAC_GENERAL",
        "DES_CBC_PAD",
        "DES2_KEY_GEN",
        "DES3_KEY_GEN",
        "DES3_ECB",
        "DES3_CBC",
        "DES3_MAC",
        "DES3_MAC_GENERAL",
        "DES3_CBC_PAD",
        "CDMF_KEY_GEN",
        "CDMF_ECB",
        "CDMF_CBC",
        "CDMF_MAC",
        "CDMF_MAC_GENERAL",
        "CDMF_CBC_PAD",
        "MD2",
        "MD2_HMAC",
        "MD2_HMAC_GENERAL",
        "MD5",
        "MD5_HMAC",
        "MD5_HMAC_GENERAL",
        "SHA_1",
        "SHA_1_HMAC",
        "SHA_1_HMAC_GENERAL",
        "CAST_KEY_GEN",
        "CAST_ECB",
        "CAST_CBC",
        "CAST_MAC",
        "CAST_MAC_GENERAL",
        "CAST_CBC_PAD",
        "CAST3_KEY_GEN",
        "CAST3_ECB",
        "CAST3_CBC",
        "CAST3_MAC",
        "CAST3_MAC_GENERAL",
        "CAST3_CBC_PAD",
        "CAST5_KEY_GEN",
        "CAST5_ECB",
        "CAST5_CBC",
        "CAST5_MAC",
        "CAST5_MAC_GENERAL",
        "CAST5_CBC_PAD",
        "RC5_KEY_GEN",
        "RC5_ECB",
        "RC5_CBC",
        "RC5_MAC",
        "RC5_MAC_GENERAL",
        "RC5_CBC_PAD",
        "IDEA_KEY_GEN",
        "IDEA_ECB",
        "IDEA_CBC",
        "IDEA_MAC",
        "IDEA_MAC_GENERAL",
        "IDEA_CBC_PAD",
        "GENERIC_SECRET_KEY_GEN",
        "CONCATENATE_BASE_AND_KEY",
        "CONCATENATE_BASE_AND_DATA",
        "CONCATENATE_DATA_AND_BASE",
        "XOR_BASE_AND_DATA",
        "EXTRACT_KEY_FROM_KEY",
        "SSL3_PRE_MASTER_KEY_GEN",
        "SSL3_MASTER_KEY_DERIVE",
        "SSL3_KEY_AND_MAC_DERIVE",
        "SSL3_MD5_MAC",
        "SSL3_SHA1_MAC",
        "MD5_KEY_DERIVATION",
        "MD2_KEY_DERIVATION",
        "SHA1_KEY_DERIVATION",
        "PBE_MD2_DES_CBC",
        "PBE_MD5_DES_CBC",
        "PBE_MD5_CAST_CBC",
        "PBE_MD5_CAST3_CBC",
        "PBE_MD5_CAST5_CBC",
        "PBE_SHA1_CAST5_CBC",
        "PBE_SHA1_RC4_128",
        "PBE_SHA1_RC4_40",
        "PBE_SHA1_DES3_EDE_CBC",
        "PBE_SHA1_DES2_EDE_CBC",
        "PBE_SHA1_RC2_128_CBC",
        "PBE_SHA1_RC2_40_CBC",
        "PBA_SHA1_WITH_SHA1_HMAC",
        "KEY_WRAP_LYNKS",
        "KEY_WRAP_SET_OAEP",
        "SKIPJACK_KEY_GEN",
        "SKIPJACK_ECB64",
        "SKIPJACK_CBC64",
        "SKIPJACK_OFB64",
        "SKIPJACK_CFB64",
        "SKIPJACK_CFB32",
        "SKIPJACK_CFB16",
        "SKIPJACK_CFB8",
        "SKIPJACK_WRAP",
        "SKIPJACK_PRIVATE_WRAP",
        "SKIPJACK_RELAYX",
        "KEA_KEY_PAIR_GEN",
        "KEA_KEY_DERIVE",
        "FORTEZZA_TIMESTAMP",
        "BATON_KEY_GEN",
        "BATON_ECB128",
        "BATON_ECB96",
        "BATON_CBC128",
        "BATON_COUNTER",
        "BATON_SHUFFLE",
        "BATON_WRAP",
        "ECDSA_KEY_PAIR_GEN",
        "ECDSA",
        "ECDSA_SHA1",
        "MAYFLY_KEY_PAIR_GEN",
        "MAYFLY_KEY_DERIVE",
        "JUNIPER_KEY_GEN",
        "JUNIPER_ECB128",
        "JUNIPER_CBC128",
        "JUNIPER_COUNTER",
        "JUNIPER_SHUFFLE",
        "JUNIPER_WRAP",
        "FASTHASH"
    };

    /**
     * Map a mechanism type to a string.
     *
     * @param type the numeric type
     * @return the name or the numeric value if not defined
     */
    public static String typeToString(int type) {
        // Linear search that returns the first match, so a code listed twice would always get its
        // earlier name. Each alias value appears only once, so CAST128_ECB (0x321) prints as
        // "CAST5_ECB" and EC_KEY_PAIR_GEN (0x1040) as "ECDSA_KEY_PAIR_GEN".
        for(int i = 0; i < typeCodes.length; i++) {
            if (typeCodes[i] == type) {
                return typeNames[i];
            }
        }
        // Unknown codes fall back to unpadded lowercase hex, and Integer.toHexString reads the int
        // as unsigned. For example, 0x1234 gives "0x1234", and VENDOR_DEFINED (-2147483648) gives
        // "0x80000000" rather than a minus sign.
        return "0x" + Integer.toHexString(type);
    }

    /**
     * Lazily filled caches, one per parameter class, each set on the first paramClass call that
     * needs it. Access is not synchronized. Two threads that race on a first call both run the
     * same Class.forName lookup and store its result, so the race only repeats the lookup.
     */
    private static Class bigIntegerClass;
    private static Class integerClass;
    private static Class pkcs11ObjectClass;
    private static Class byteArrayClass;
    private static Class rc2ParamsClass;
    private static Class rc2CbcParamsClass;
    private static Class rc2GenMacParamsClass;
    private static Class rc5ParamsClass;
    private static Class rc5CbcParamsClass;
    private static Class rc5GenMacParamsClass;
    private static Class pbeParamsClass;

    /**
     * Give the mechanism parameter class for the given mechanism type.
     *
     * @param type the mechanism type iteslf
     * @return the class, or <TT>null</TT> if there is no parameter
     * @exception IOException if there is no parameter coding defined
     * (according to the standard) or it is not yet implemneted
     */
    public static Class paramClass(int type)
            throws IOException {
        // Java rejects duplicate case labels. Each value shared by two constants may therefore
        // appear under only one of its names: CAST128_* stands in for CAST5_*, EC_KEY_PAIR_GEN for
        // ECDSA_KEY_PAIR_GEN, and PBE_*_CAST128_CBC for the CAST5 forms. Adding the other name as
        // well stops the file from compiling. A code missing from every group falls to default and
        // throws, rather than returning null.
        switch (type) {
        case RSA_PKCS_KEY_PAIR_GEN:
        case RSA_PKCS:
        case RSA_9796:
        case RSA_X_509:
        case MD2_RSA_PKCS:
        case MD5_RSA_PKCS:
        case SHA1_RSA_PKCS:
        case DSA_KEY_PAIR_GEN:
        case DSA:
        case DSA_SHA1:
        case DH_PKCS_KEY_PAIR_GEN:
        case RC2_KEY_GEN:
        case RC4_KEY_GEN:
        case RC4:
        case DES_KEY_GEN:
        case DES_ECB:
        case DES_MAC:
        case DES2_KEY_GEN:
        case DES3_KEY_GEN:
        case DES3_ECB:
        case DES3_MAC:
        case CDMF_KEY_GEN:
        case CDMF_ECB:
        case CDMF_MAC:
        case MD2:
        case MD2_HMAC:
        case MD5:
        case MD5_HMAC:
        case SHA_1:
        case SHA_1_HMAC:
        case CAST_KEY_GEN:
        case CAST_ECB:
        case CAST_MAC:
        case CAST3_KEY_GEN:
        case CAST3_ECB:
        case CAST3_MAC:
        case CAST128_KEY_GEN:
        case CAST128_ECB:
        case CAST128_MAC:
        case RC5_KEY_GEN:
        case IDEA_KEY_GEN:
        case IDEA_ECB:
        case IDEA_MAC:
        case GENERIC_SECRET_KEY_GEN:
        case MD5_KEY_DERIVATION:
        case MD2_KEY_DERIVATION:
        case SHA1_KEY_DERIVATION:
        case KEY_WRAP_LYNKS:
        case SKIPJACK_KEY_GEN:
        case SKIPJACK_WRAP:
        case KEA_KEY_PAIR_GEN:
        case FORTEZZA_TIMESTAMP:
        case BATON_KEY_GEN:
        case BATON_WRAP:
        case EC_KEY_PAIR_GEN:
        case ECDSA:
        case ECDSA_SHA1:
        case JUNIPER_KEY_GEN:
        case JUNIPER_WRAP:
        case FASTHASH:
                // Null means the mechanism takes no parameter at all. Callers must tell this apart
                // from the IOException thrown by default, which means no parameter coding is
                // available here.
                return null;

        // Mechanisms whose parameter is a raw byte array, such as an initialization vector.
        case DES_CBC:
        case DES_CBC_PAD:
        case DES3_CBC:
        case DES3_CBC_PAD:
        case CDMF_CBC:
        case CDMF_CBC_PAD:
        case CAST_CBC:
        case CAST_CBC_PAD:
        case CAST3_CBC:
        case CAST3_CBC_PAD:
        case CAST128_CBC:
        case CAST128_CBC_PAD:
        case IDEA_CBC:
        case IDEA_CBC_PAD:
        case SKIPJACK_ECB64:
        case SKIPJACK_CBC64:
        case SKIPJACK_OFB64:
        case SKIPJACK_CFB64:
        case SKIPJACK_CFB32:
        case SKIPJACK_CFB16:
        case SKIPJACK_CFB8:
        case BATON_ECB128:
        case BATON_ECB96:
        case BATON_CBC128:
        case BATON_COUNTER:
        case BATON_SHUFFLE:
        case JUNIPER_ECB128:
        case JUNIPER_CBC128:
        case JUNIPER_COUNTER:
        case JUNIPER_SHUFFLE:
                // Each branch below returns the cached Class if one is set. Otherwise it loads the
                // class, and the assignment expression both stores it in the cache and returns it.
                if (byteArrayClass != null) {
                    return byteArrayClass;
                } else {
                    // "[B" is the JVM binary name of byte[], the form Class.forName accepts for
                    // array types.
                    return byteArrayClass = loadClass("[B");
                }

        // The only mechanism here whose parameter is a BigInteger.
        case DH_PKCS_DERIVE:
                if (bigIntegerClass != null) {
                    return bigIntegerClass;
                } else {
                    return bigIntegerClass = loadClass("java.math.BigInteger");
                }

        // RC2_ECB and RC2_MAC share one parameter class, distinct from the CBC and general-MAC
        // ones below.
        case RC2_ECB:
        case RC2_MAC:
                if (rc2ParamsClass != null) {
                    return rc2ParamsClass;
                } else {
                    return rc2ParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC2");
                }

        // The padded and unpadded CBC forms take the same parameter class.
        case RC2_CBC:
        case RC2_CBC_PAD:
                if (rc2CbcParamsClass != null) {
                    return rc2CbcParamsClass;
                } else {
                    return rc2CbcParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC2_CBC");
                }

        case RC2_MAC_GENERAL:
                if (rc2GenMacParamsClass != null) {
                    return rc2GenMacParamsClass;
                } else {
                    return rc2GenMacParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC2_GENMAC");
                }

        // General-length MAC and HMAC mechanisms, plus the SSL3 MACs, take an Integer parameter.
        // The integerClass cache is shared with EXTRACT_KEY_FROM_KEY below, so whichever case runs
        // first fills it for both.
        case DES_MAC_GENERAL:
        case DES3_MAC_GENERAL:
        case CDMF_MAC_GENERAL:
        case MD2_HMAC_GENERAL:
        case MD5_HMAC_GENERAL:
        case SHA_1_HMAC_GENERAL:
        case CAST_MAC_GENERAL:
        case CAST3_MAC_GENERAL:
        case CAST128_MAC_GENERAL:
        case IDEA_MAC_GENERAL:
        case SSL3_MD5_MAC:
        case SSL3_SHA1_MAC:
                if (integerClass != null) {
                    return integerClass;
                } else {
                    return integerClass = loadClass("java.lang.Integer");
                }

        // RC5 mirrors the RC2 grouping: ECB and MAC share one class, CBC and CBC_PAD another, and
        // MAC_GENERAL has its own.
        case RC5_ECB:
        case RC5_MAC:
                if (rc5ParamsClass != null) {
                    return rc5ParamsClass;
                } else {
                    return rc5ParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC5");
                }

        case RC5_CBC:
        case RC5_CBC_PAD:
                if (rc5CbcParamsClass != null) {
                    return rc5CbcParamsClass;
                } else {
                    return rc5CbcParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC5_CBC");
                }

        case RC5_MAC_GENERAL:
                if (rc5GenMacParamsClass != null) {
                    return rc5GenMacParamsClass;
                } else {
                    return rc5GenMacParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_RC5_GENMAC");
                }

        // The parameter for this derivation is a PKCS11Object, loaded by name like the other
        // package classes.
        case CONCATENATE_BASE_AND_KEY:
                if (pkcs11ObjectClass != null) {
                    return pkcs11ObjectClass;
                } else {
                    return pkcs11ObjectClass = loadClass("it.sellatec.pkcs11.PKCS11Object");
                }

        // Same Integer parameter and the same integerClass cache as the MAC_GENERAL group above.
        case EXTRACT_KEY_FROM_KEY:
                if (integerClass != null) {
                    return integerClass;
                } else {
                    return integerClass = loadClass("java.lang.Integer");
                }

        // All password-based mechanisms share one parameter class, PKCS11MechPar_PBE. This
        // includes PBA_SHA1_WITH_SHA1_HMAC, whose code lies outside the PBE 0x3a0 range.
        case PBE_MD2_DES_CBC:
        case PBE_MD5_DES_CBC:
        case PBE_MD5_CAST_CBC:
        case PBE_MD5_CAST3_CBC:
        case PBE_MD5_CAST128_CBC:
        case PBE_SHA1_CAST128_CBC:
        case PBE_SHA1_RC4_128:
        case PBE_SHA1_RC4_40:
        case PBE_SHA1_DES3_EDE_CBC:
        case PBE_SHA1_DES2_EDE_CBC:
        case PBE_SHA1_RC2_128_CBC:
        case PBE_SHA1_RC2_40_CBC:
        case PBA_SHA1_WITH_SHA1_HMAC:
                if (pbeParamsClass != null) {
                    return pbeParamsClass;
                } else {
                    return pbeParamsClass = loadClass("it.sellatec.pkcs11.PKCS11MechPar_PBE");
                }

        // This branch is reached by CONCATENATE_BASE_AND_DATA, CONCATENATE_DATA_AND_BASE,
        // XOR_BASE_AND_DATA, the three SSL3 key mechanisms, KEY_WRAP_SET_OAEP,
        // SKIPJACK_PRIVATE_WRAP, SKIPJACK_RELAYX, KEA_KEY_DERIVE and both MAYFLY codes. It is also
        // reached by VENDOR_DEFINED and any unlisted value.
        default:
                throw new IOException("no parameter encoding available yet!");
        }
    }

    /**
     * Generate an HTML table showing the mechanisms
     * types a nd their parameter classes. This is used
     * to fill this class' API documentation table.
     *
     * @return the HTML table
     */
    public static String docuTable() {
        // An initial capacity of 1024 only sizes the first buffer; StringBuffer grows as rows are
        // appended.
        StringBuffer s = new StringBuffer(1024);

        // Each line starts with "  * " so the output can be pasted straight into the class
        // Javadoc.
        s.append("  * <TABLE BORDER RULES=ALL CELLPADDING=3>\n");
        s.append("  * <TR> <TH> mechnism type     <TH> parameter type\n");

        // Rows follow typeCodes order, so aliases missing from typeCodes get no row of their own.
        for(int i = 0; i < typeCodes.length; i++) {
            s.append("  * <TR> <TD> <TT>");
            s.append(typeNames[i]);
            s.append("</TT> <TD> ");
            try {
                // An IOException here becomes a "not yet defined" row. A NoClassDefFoundError from
                // loadClass is not caught and ends the whole table.
                Class c = paramClass(typeCodes[i]);
                String n;
                if (c == null){
                    n = "null";
                } else {
                    n = c.getName();
                    // Keeps only the simple name, e.g. "java.math.BigInteger" becomes
                    // "BigInteger". "[B" has no dot, so lastIndexOf returns -1, substring(0)
                    // leaves it unchanged, and the check below turns it into "byte[]".
                    n = n.substring(n.lastIndexOf('.') + 1);
                    if (n.equals("[B")) {
                        n = "byte[]";
                    }
                }
                s.append("<TT>").append(n).append("</TT>");
            } catch(IOException e) {
                s.append("<I>not yet defined</I>");
            }
            s.append("\n");
        }
        s.append("  * </TABLE> <P>\n");
        return s.toString();
    }

    /**
     * Prints the generated table to standard output, so the table in the class comment can be
     * rebuilt.
     */
    public static void main(String [] args) {
        System.out.println(docuTable());
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
     * paramClass only has to declare IOException. Only the exception message is kept, not its
     * cause.
     */
    private static Class loadClass(String name) {
        try {
            // Class.forName uses the caller's class loader and initializes the class on its first
            // load.
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
