/*
 * Returns the production or staging ID-issue URL according to ServerConfig's static flag.
 */
package app.valbelor;

abstract class IdIssueEndpoint {

  protected static String idIssueUrl () {
    return ServerConfig.useProductionServer ? 
        "https://id.example/epsv1/api/idissue.php" :  // 本番(Production)
        "https://staging.id.example/epsv1/api/idissue.php";   // テスト(Staging)
  }

}
